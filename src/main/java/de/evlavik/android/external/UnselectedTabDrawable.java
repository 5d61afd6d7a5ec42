/*
 * Reuses the parent's tab path and paint, switched to a 2 px stroke, so draw insets the outline by
 * 1 px to keep it inside the bounds.
 */
package de.evlavik.android.external;

import android.graphics.Paint;

/**
 * Background of an unselected tab: the outline of the tab shape, drawn in the given colour.
 */
public class UnselectedTabDrawable extends SelectedTabDrawable {

    private static final float STROKE_WIDTH = 2;

    public UnselectedTabDrawable(int color) {
        super(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
    }
}
