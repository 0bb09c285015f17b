/*
 * A plot style holding one colour. createPlot makes a new StandardBarPlot in that colour for each
 * data source and layer object it is given.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.util.Debug;

import java.awt.Color;

/**
 * Draws a series as open-high-low-close bars in one colour.
 */
public class StandardBarPlotStyle implements PlotStyle2 {
    private Color color;

    public StandardBarPlotStyle(Color color) {
        // The null check runs only when Debug asserts are enabled.
        if (Debug.assertsEnabled) {
            Debug.assertTrue(color != null);
        }

        this.color = color;
    }

    public final Plot createPlot(ChartDataSource chartdatasource, LayerObject layerobject) {
        return new StandardBarPlot(chartdatasource, layerobject, color);
    }
}
