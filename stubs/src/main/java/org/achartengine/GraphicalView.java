// Stand-in for AChartEngine's GraphicalView (org.achartengine), which no registry serves: a view that draws the
// time series of its dataset as lines between points scaled to their min/max, with axes, date and value
// labels and a legend, in the renderer's colours, and tells which point is nearest the last touch.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GraphicalView extends View {
    private static final double DAY = 24 * 60 * 60 * 1000;
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final SimpleDateFormat dateFormat;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The plot area and the value range of the last drawing. */
    private final RectF plot = new RectF();
    private double minX, maxX, minY, maxY;
    private float touchX = Float.NaN, touchY = Float.NaN;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.dateFormat = new SimpleDateFormat(format);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean hasPoints = computeRange();
        float ts = renderer.getLabelsTextSize(), ls = renderer.getLegendTextSize();
        double angle = Math.toRadians(renderer.getXLabelsAngle());
        NumberFormat numbers = NumberFormat.getInstance();
        numbers.setMaximumFractionDigits(2);
        int yCount = Math.max(2, renderer.getYLabels()), xCount = Math.max(2, renderer.getXLabels());

        paint.setTextSize(ts);
        float yLabelWidth = 0, xLabelWidth = 0;
        for (int i = 0; hasPoints && i < yCount; i++) {
            yLabelWidth = Math.max(yLabelWidth, paint.measureText(numbers.format(yLabel(i, yCount))));
        }
        if (hasPoints) {
            xLabelWidth = paint.measureText(dateFormat.format(new Date((long) maxX)));
        }
        float left = Math.max(yLabelWidth + renderer.getYLabelsPadding() + ts / 2,
                (float) (Math.cos(angle) * xLabelWidth) * (angle < 0 ? 1 : 0));
        float xLabelsHeight = renderer.getXLabelsPadding() + ts + (float) Math.abs(Math.sin(angle)) * xLabelWidth;
        plot.set(left, ts, getWidth() - ts, getHeight() - xLabelsHeight - 2 * ls);

        canvas.drawColor(renderer.getMarginsColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getBackgroundColor());
        canvas.drawRect(plot, paint);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(1);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        if (!hasPoints || plot.width() <= 0 || plot.height() <= 0) {
            return;
        }

        paint.setColor(renderer.getYLabelsColor());
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < yCount; i++) {
            double value = yLabel(i, yCount);
            canvas.drawText(numbers.format(value), plot.left - renderer.getYLabelsPadding(), py(value) + ts / 3, paint);
        }
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextAlign(angle < 0 ? Paint.Align.RIGHT : angle > 0 ? Paint.Align.LEFT : Paint.Align.CENTER);
        for (int i = 0; i < xCount; i++) {
            double x = minX + i * (maxX - minX) / (xCount - 1);
            float ax = px(x), ay = plot.bottom + renderer.getXLabelsPadding() + ts;
            canvas.save();
            canvas.rotate(renderer.getXLabelsAngle(), ax, ay);
            canvas.drawText(dateFormat.format(new Date((long) x)), ax, ay, paint);
            canvas.restore();
            canvas.drawLine(ax, plot.bottom, ax, plot.bottom + ts / 3, paint);
        }

        float legendX = plot.left, legendY = getHeight() - ls / 2;
        paint.setTextSize(ls);
        paint.setTextAlign(Paint.Align.LEFT);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
            paint.setColor(r.getColor());
            paint.setStrokeWidth(r.getLineWidth());
            paint.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = px(series.getX(i)), y = py(series.getY(i));
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
            if (r.getPointStyle() == PointStyle.CIRCLE) {
                paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                for (int i = 0; i < series.getItemCount(); i++) {
                    canvas.drawCircle(px(series.getX(i)), py(series.getY(i)), Math.max(3, r.getLineWidth() * 1.5f), paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawLine(legendX, legendY - ls / 3, legendX + ls * 1.5f, legendY - ls / 3, paint);
            canvas.drawText(series.getTitle(), legendX + ls * 2, legendY, paint);
            legendX += ls * 3 + paint.measureText(series.getTitle());
        }
        paint.setTextSize(ts);
    }

    /** Sets the value range over all points; false when there are none. */
    private boolean computeRange() {
        minX = minY = Double.MAX_VALUE;
        maxX = maxY = -Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (minX > maxX) {
            return false;
        }
        if (minX == maxX) {
            minX -= DAY;
            maxX += DAY;
        }
        if (minY == maxY) {
            minY -= 1;
            maxY += 1;
        }
        return true;
    }

    private double yLabel(int i, int count) {
        return minY + i * (maxY - minY) / (count - 1);
    }

    private float px(double x) {
        return (float) (plot.left + (x - minX) / (maxX - minX) * plot.width());
    }

    private float py(double y) {
        return (float) (plot.bottom - (y - minY) / (maxY - minY) * plot.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the position is kept; AChartEngine's view also pans and zooms on touch when the
        // renderer allows it.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /** The point nearest the last touch, or null before a touch or a drawing. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (Float.isNaN(touchX) || plot.width() <= 0 || plot.height() <= 0 || !computeRange()) {
            return null;
        }
        // Any point counts here, however far it is from the touch, while AChartEngine returns only
        // a point whose clickable area, widened by the renderer's selectable buffer, holds the
        // touch.
        SeriesSelection nearest = null;
        double best = Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double d = Math.hypot(px(series.getX(i)) - touchX, py(series.getY(i)) - touchY);
                if (d < best) {
                    best = d;
                    nearest = new SeriesSelection(s, series.getX(i), series.getY(i));
                }
            }
        }
        return nearest;
    }
}
