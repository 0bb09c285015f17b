/*
 * Factory that builds a Plot for a given data source and owning layer object.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;

public interface PlotStyle2 {
    Plot createPlot(ChartDataSource cds, LayerObject owner);
}
