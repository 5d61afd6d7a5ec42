// Stand-in for AChartEngine's XYMultipleSeriesDataset (org.achartengine), which no registry serves: the series of a chart.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<TimeSeries> series = new ArrayList<>();

    public void addSeries(TimeSeries s) { series.add(s); }
    public int getSeriesCount() { return series.size(); }
    public TimeSeries getSeriesAt(int index) { return series.get(index); }
}
