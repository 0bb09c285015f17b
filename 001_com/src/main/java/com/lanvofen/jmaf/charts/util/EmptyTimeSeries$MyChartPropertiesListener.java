package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartPropertiesListener;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;

final class EmptyTimeSeries$MyChartPropertiesListener implements ChartPropertiesListener {
    private EmptyTimeSeries series;

    EmptyTimeSeries$MyChartPropertiesListener(EmptyTimeSeries aSeries) {
        series = aSeries;
    }

    /**
     * Every observer receives onDataChanged before any observer receives onVisibleRangeChanged.
     * The count is read once per pass, so observers added during a pass are not notified in it.
     */
    public final void onPropertiesChanged(ChartProperties someProperties) {
        for (int n = series.observers.size(), t = 0; t < n; t++) {
            TimeSeriesObserver observer = (TimeSeriesObserver)series.observers.get(t);
            observer.onDataChanged();
        }
        for (int n = series.observers.size(), t = 0; t < n; t++) {
            TimeSeriesObserver observer = (TimeSeriesObserver)series.observers.get(t);
            observer.onVisibleRangeChanged(null, null);
        }
    }

    /**
     * Resets are ignored.
     */
    public final void onPropertiesReset(ChartProperties someProperties) {
    }
}
