/*
 * Shows a privacy text whose wording depends on whether analytics is allowed, and turns one phrase
 * inside it into a tappable link that flips that setting. setupText picks the text and the link
 * phrase from the current flag, and clickify attaches the span. Each tap stores the new flag and
 * then calls setupText again, so the text and the link always match it. The inflated view is kept
 * in a field and reused when the fragment's view is recreated.
 */
package de.evlavik.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlavik.android.MainControllerActivity;
import de.evlavik.android.R;
import de.evlavik.android.utilities.ClickSpan;
import de.evlavik.android.utilities.Utility;

public class DataProtectionFragment extends Fragment {

    /**
     * Kept across onCreateView calls; later calls reuse it instead of inflating again.
     */
    private View fragmentView;

    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.activity_data_protection, container, false);
        } else {
            // A view can have only one parent, so the cached view is detached from its last
            // container before it is returned again.
            if (fragmentView.getParent() != null) {
                ((ViewGroup)fragmentView.getParent()).removeView(fragmentView);
            }
        }

        setupText();

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On phones only, this marks the host as transitioning and hides its navigation bar after
        // 500 ms. The null check inside the task covers the fragment being detached before the
        // delay ends. The host is assumed to be a MainControllerActivity.
        if (!Utility.isTablet()) {
            if (getActivity() != null) {
                ((MainControllerActivity) getActivity()).setIsTransitioning();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        ((MainControllerActivity) activity).showNavigationBar(false);
                    }
                }
            }, 500);

        }
    }

    private void setupText() {
        final TextView tv = (TextView) fragmentView.findViewById(R.id.dataProtectionContentTV);

        if (Utility.isAnalyticsAllowed()) {
            tv.setText(R.string.dataProtectionTextAnalyticsEnabled);
            clickify(tv, "Analytics-Cookie unterdrücken", new ClickSpan.OnClickListener() {
                @Override
                public void onClick() {
                    Utility.setAnalyticsAllowed(false);
                    // Rebuilding sets new text, which drops the old span, and links the opposite
                    // phrase.
                    setupText();
                }
            });
        } else {
            tv.setText(R.string.dataProtectionTextAnalyticsDisabled);
            clickify(tv, "Analytics-Cookie erlauben", new ClickSpan.OnClickListener() {
                @Override
                public void onClick() {
                    Utility.setAnalyticsAllowed(true);
                    tv.setText(R.string.dataProtectionTextAnalyticsEnabled);
                    setupText();
                }
            });
        }
    }

    private void clickify(TextView view, final String clickableText, final ClickSpan.OnClickListener listener) {
        CharSequence text = view.getText();
        final String string = text.toString();
        ClickSpan span = new ClickSpan(listener, getResources());

        // Example: for the text "ab Xy" and the phrase "Xy", start is 3 and end is 5. If the
        // phrase is absent, nothing becomes clickable.
        int start = string.indexOf(clickableText);
        int end = start + clickableText.length();
        if (start == -1) return;

        // Text set from a resource is usually not spannable, so it is copied into a
        // SpannableString and set back on the view.
        if (text instanceof Spannable) {
            ((Spannable) text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString spannable = SpannableString.valueOf(text);
            spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(spannable);
        }

        // LinkMovementMethod routes touches on the text to its clickable spans; it is installed
        // only when a different method or none is set.
        MovementMethod movementMethod = view.getMovementMethod();
        if ((movementMethod == null) || !(movementMethod instanceof LinkMovementMethod)) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
