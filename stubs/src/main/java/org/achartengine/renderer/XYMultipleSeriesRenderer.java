// Stand-in for AChartEngine's XYMultipleSeriesRenderer (org.achartengine), which no registry serves: how the
// whole chart is drawn. This chart never pans or zooms and its legend always fits its text, so those
// settings are taken and have nothing to change.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();
    private int backgroundColor = Color.BLACK;
    private int marginsColor = Color.BLACK;
    private float xLabelsPadding;
    private float yLabelsPadding;
    private float legendTextSize = 12;
    private float labelsTextSize = 10;
    private int xLabels = 5;
    private int yLabels = 5;
    private float xLabelsAngle;
    private int xLabelsColor = Color.LTGRAY;
    private int yLabelsColor = Color.LTGRAY;

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setFitLegend(boolean fit) {
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    /** The renderer of series {@code index}, or the last one when there are fewer renderers. */
    public XYSeriesRenderer getSeriesRendererAt(int index) {
        // AChartEngine's renderer indexes its list directly instead, so a missing renderer there
        // throws IndexOutOfBoundsException.
        return renderers.isEmpty() ? new XYSeriesRenderer() : renderers.get(Math.min(index, renderers.size() - 1));
    }

    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public int getMarginsColor() { return marginsColor; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public float getXLabelsPadding() { return xLabelsPadding; }
    public void setXLabelsPadding(float padding) { xLabelsPadding = padding; }
    public float getYLabelsPadding() { return yLabelsPadding; }
    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
    public float getLegendTextSize() { return legendTextSize; }
    public void setLegendTextSize(float size) { legendTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public int getXLabels() { return xLabels; }
    public void setXLabels(int count) { xLabels = count; }
    public int getYLabels() { return yLabels; }
    public void setYLabels(int count) { yLabels = count; }
    public float getXLabelsAngle() { return xLabelsAngle; }
    public void setXLabelsAngle(float angle) { xLabelsAngle = angle; }
    public int getXLabelsColor() { return xLabelsColor; }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    public int getYLabelsColor() { return yLabelsColor; }

    /** This chart has one y axis: {@code scale} is taken as 0. */
    public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }
}
