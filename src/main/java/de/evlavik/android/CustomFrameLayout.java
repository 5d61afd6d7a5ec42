/*
 * Gives a RelativeLayout an X position measured in widths, read and written through getXFraction
 * and setXFraction.
 */
package de.evlavik.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

// exposes the X position as a fraction of the view's width
public class CustomFrameLayout extends RelativeLayout {

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFrameLayout(Context context) {
        super(context);
    }

    public float getXFraction() {
        // A zero width would divide by zero, so the raw X in pixels is returned instead.
        return (this.getWidth() != 0) ? this.getX() / this.getWidth() : this.getX();
    }

    public void setXFraction(float xFraction) {
        final int width = this.getWidth();
        // For example, 0.5 at width 400 gives x = 200; before the view has a width it is placed at
        // -9999.
        this.setX((width > 0) ? (xFraction * width) : -9999);
    }

}
