/*
 * Creates a new InvisiblePlot for the given data source and owner on each call.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;

/**
 * PlotStyle for an InvisiblePlot
 */
public final class InvisiblePlotStyle implements PlotStyle2 {

    public final Plot createPlot(ChartDataSource ds, LayerObject newLayerObject) {
        return new InvisiblePlot(ds, newLayerObject);
    }
}
