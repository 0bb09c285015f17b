/*
 * Holds a colour and a field and turns them into a LinePlot for any data source and owner, so one
 * style can create many plots that share both. Both values are checked for null only when Debug
 * asserts are enabled.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.util.Debug;

import java.awt.Color;

public class LinePlotStyle implements PlotStyle2 {
    
    private Color color;
    private TimeSeriesField field;

    public LinePlotStyle(Color color, TimeSeriesField field) {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(color!=null);
            Debug.assertTrue(field!=null);
        }
        this.color = color;
        this.field = field;
    }

    public final Plot createPlot(ChartDataSource cds, LayerObject owner) {
        return new LinePlot(cds, owner, this.field, this.color);
    }

}
