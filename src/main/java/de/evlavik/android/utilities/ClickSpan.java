/*
 * A clickable text span that colours its text with the app's brighter dark blue and forwards taps
 * to a no-argument callback.
 */
package de.evlavik.android.utilities;

import android.content.res.Resources;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import de.evlavik.android.R;

public class ClickSpan extends ClickableSpan {
    private final OnClickListener listener;
    private final Resources resources;

    public interface OnClickListener {
        void onClick();
    }

    public ClickSpan(final OnClickListener listener, final Resources resources) {
        this.listener = listener;
        this.resources = resources;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Without a call to super, only the colour is set, and the default underline of
        // ClickableSpan is not applied.
        ds.setColor(resources.getColor(R.color.brighter_dark_blue));
    }

    @Override
    public void onClick(View widget) {
        // With a null listener, a tap does nothing.
        if (listener != null)
            listener.onClick();
    }
}
