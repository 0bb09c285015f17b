/*
 * Holds a line color, a field and optionally up and down colors, and creates HistogramPlot
 * instances for a given data source and owner from them. The four-argument constructor turns on
 * up/down coloring; the two-argument one leaves it off and never sets the up and down colors.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.util.Debug;

import java.awt.Color;

public class HistogramPlotStyle implements PlotStyle2 {
    private Color lineColor;
    private Color upColor;
    private Color downColor;
    private TimeSeriesField field;
    /**
     * Chooses which HistogramPlot constructor createPlot calls.
     */
    private boolean useUpDownColors = false;

    public HistogramPlotStyle(Color lineColor0, Color upColor0, Color downColor0, TimeSeriesField f0) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(lineColor0 != null);
            Debug.requireTrue(upColor0 != null);
            Debug.requireTrue(downColor0 != null);
            Debug.requireTrue(f0 != null);
        }

        lineColor = lineColor0;
        upColor = upColor0;
        downColor = downColor0;
        field = f0;
        useUpDownColors = true;
    }

    public HistogramPlotStyle(Color lineColor0, TimeSeriesField f0) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(lineColor0 != null);
            Debug.requireTrue(f0 != null);
        }
        
        lineColor = lineColor0;
        field = f0;
        useUpDownColors = false;
    }

    /**
     * Each call returns a new plot that shares this style's colors and field.
     */
    public final Plot createPlot(ChartDataSource ds, LayerObject newLayerObject) {
        if (useUpDownColors) {
            return new HistogramPlot(ds, newLayerObject, field, lineColor, upColor, downColor);
        }
        else {
            return new HistogramPlot(ds, newLayerObject, field, lineColor);
        }
    }

}
