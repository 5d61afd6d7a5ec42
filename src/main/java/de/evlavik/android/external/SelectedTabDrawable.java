/*
 * draw builds a rounded-top path from the current bounds on every call and paints it with one
 * Paint, whose style decides between fill and outline; setAlpha and setColorFilter change that
 * Paint and redraw.
 */
package de.evlavik.android.external;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Background of the selected tab: the tab shape (rounded top corners, square bottom) filled with
 * the given colour.
 */
public class SelectedTabDrawable extends Drawable {

    /**
     * Package-visible so UnselectedTabDrawable can switch it to a stroke.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SelectedTabDrawable(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * With the fill style the stroke width stays at its default 0, so the path covers the bounds
     * exactly.
     */
    @Override
    public void draw(Canvas canvas) {
        // A stroke is drawn inside the bounds: inset by half its width.
        canvas.drawPath(tabPath(getBounds(), paint.getStrokeWidth() / 2), paint);
    }

    /**
     * The outline of a tab inside bounds, inset by inset pixels; the corner radius is a fifth of
     * the height.
     */
    private static Path tabPath(Rect bounds, float inset) {
        RectF rect = new RectF(bounds);
        rect.inset(inset, inset);
        // Example: 50 px high bounds give a radius of 10; with the outline tab's 1 px inset the
        // height is 48 and the radius 9.6.
        float radius = rect.height() / 5;
        Path path = new Path();
        // The radii come in x, y pairs clockwise from the top-left corner, so only the two top
        // corners are rounded.
        path.addRoundRect(rect, new float[]{radius, radius, radius, radius, 0, 0, 0, 0}, Path.Direction.CW);
        return path;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, because the corners outside the rounded path stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
