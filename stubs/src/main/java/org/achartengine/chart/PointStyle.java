// Stand-in for AChartEngine's PointStyle (org.achartengine), which no registry serves: the mark drawn at each point.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
