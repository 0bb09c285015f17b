/*
 * Holds a colour and a field and turns them into a LevelPlot for a given data source and layer
 * object.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.util.Debug;

import java.awt.Color;

/**
 * Level plot style.
 *
 */ 
public final class LevelPlotStyle implements PlotStyle2
{
    private Color color;
    private TimeSeriesField field;

    public LevelPlotStyle(Color color, TimeSeriesField field) {

        // Null colour or field is checked only when assertions are enabled.
        if(Debug.assertsEnabled) {
            Debug.assertTrue(color!=null);
            Debug.assertTrue(field!=null);
        }

        this.color=color;
        this.field=field;
    }

    /**
     * Each call builds a new plot that shares these two values.
     */
    public final Plot createPlot(ChartDataSource timeSeries, LayerObject obj) {
        return new LevelPlot(timeSeries, obj, field, color);
    }
}
