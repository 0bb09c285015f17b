/*
 * A plot that is bound to a data source and an owner but shows and measures nothing. draw,
 * updateMinMax, dispose and the layer callbacks do nothing, so it adds nothing to the scale range.
 * hitTest never reports a hit, getValueAt returns NaN for every time, and getLinesAt returns an
 * empty array. The visible flag is only stored and read back, and matches returns false for every
 * plot.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.VerticalScaleOrnament;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A plot tied to a ChartDataSource that draws nothing.
 */
public final class InvisiblePlot implements Plot {
    private ChartDataSource dataSource;
    private LayerObject owner;
    private boolean visible = true;

    public InvisiblePlot(ChartDataSource ds0, LayerObject owner0) {
        this.dataSource = ds0;
        this.owner = owner0;
    }

    public final ChartDataSource getDataSource() {
        return dataSource;
    }

    public final void dispose() {
    }

    public final LayerObject getOwner() {
        return owner;
    }

    public final boolean hitTest(int x, int y, XCoordinateMapper c, YCoordinateMapper yc,
                                 BarWidthSupplier2 w, FormatDefinition f) {
        // Never hit, whatever the coordinates are.
        return false;
    }

    /**
     * Leaves the finder untouched, so the range depends only on the other plots.
     */
    public final void updateMinMax(MinMaxFinder it, DateTime startPoint, DateTime endPoint) {
    }

    public final void updateMinMax(MinMaxFinder it, DateTime startPoint, DateTime endPoint, double startingValue) {
    }

    /**
     * NaN at every time, since this plot holds no values.
     */
    public final double getValueAt(ConstDateTime p) {
        return Double.NaN;
    }

    public final void draw(Graphics g, XCoordinateMapper mapper, YCoordinateMapper yCoor, ConstDateTime currentLeft,
                     ConstDateTime currentRight, BarWidthSupplier2 barWidthSupplier, FormatDefinition format,
                     int mode, Color color, Color xorColor) {
    }

    public final void onLayerAdded(Layer layer) {
    }

    public final void onLayerRemoved(Layer layer) {
    }

    public final VerticalScaleOrnament getVerticalScaleOrnament() {
        return null;
    }

    public final DataViewLine[] getLinesAt(ConstDateTime p) {
        // A fresh empty array instead of null, so callers can iterate over it directly.
        return new DataViewLine[0];
    }

    /**
     * Always returns 1, independent of any state.
     */
    public final int getZOrderPreference() {
        return 1;
    }

    public final void setVisible(boolean visible0) {
        visible = visible0;
    }

    public final boolean isVisible() {
        return visible;
    }

    /**
     * Returns false for every plot, including another InvisiblePlot.
     */
    public final boolean matches(Plot p) {
        return false;
    }
}
