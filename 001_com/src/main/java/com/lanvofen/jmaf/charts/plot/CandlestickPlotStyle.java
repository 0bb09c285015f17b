/*
 * Holds one fill colour and turns it into a candlestick plot for a given data source and layer;
 * the remaining colours come from the constructor defaults of CandlestickPlot.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.util.Debug;

import java.awt.Color;

public class CandlestickPlotStyle implements PlotStyle2 {
    private Color color;

    public CandlestickPlotStyle(Color color) {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(color != null);
        }

        this.color = color;
    }

    public final Plot createPlot(ChartDataSource chartdatasource, LayerObject layerobject) {
        return new CandlestickPlot(chartdatasource, layerobject, color);
    }
}
