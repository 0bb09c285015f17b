/*
 * A CirclePlot whose markers are filled rectangles. CirclePlot decides each marker's box and hands
 * it to fillMarker, so only the shape changes here.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.TimeSeriesField;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Marks each value of the field with a filled square, sized and placed as CirclePlot places its
 * circles.
 */
public class SquarePlot extends CirclePlot {
    public SquarePlot(ChartDataSource chartdatasource, LayerObject layerobject, TimeSeriesField timeseriesfield) {
        super(chartdatasource, layerobject, timeseriesfield);
    }

    public SquarePlot(ChartDataSource chartdatasource, LayerObject layerobject, TimeSeriesField timeseriesfield, Color color) {
        super(chartdatasource, layerobject, timeseriesfield, color);
    }

    @Override
    protected void fillMarker(Graphics2D g2d, int x, int y, int width, int height) {
        // x and y are the box's top-left corner, as fillRect expects. A square comes out when
        // width equals height.
        g2d.fillRect(x, y, width, height);
    }
}
