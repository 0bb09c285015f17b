/*
 * Plots one time-series field as a marker at each point, drawn as a filled circle unless
 * fillMarker is overridden. draw walks a TimeSeriesIterator from a defined value at or before
 * start up to the first defined point at or past end. Along the way it maps each value to pixels
 * and sizes the marker from the bar width. hitTest does not test the markers; it finds the two
 * defined points around the cursor and checks the step line that joins them. On tick-aggregated
 * raw data layers, matching and the property editor act on three plots of the owner at once: its
 * main plot and the first two in its list.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.chart.ColorPropertyPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.AssertFailed;
import com.lanvofen.util.Debug;
import com.lanvofen.util.Geometry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class CirclePlot extends LinePlot {
    public CirclePlot(ChartDataSource chartdatasource, LayerObject layerobject, TimeSeriesField timeseriesfield) {
        super(chartdatasource, layerobject, timeseriesfield);
    }

    public CirclePlot(ChartDataSource chartdatasource, LayerObject layerobject, TimeSeriesField timeseriesfield, Color color) {
        super(chartdatasource, layerobject, timeseriesfield, color);
    }

    @Override
    public final void draw(Graphics g, XCoordinateMapper xcoordinatemapper, YCoordinateMapper ycoordinatemapper,
                           ConstDateTime start, ConstDateTime end,
                           BarWidthSupplier2 widthSupplier, FormatDefinition formatdefinition,
                           int type, Color color2, Color color3) {
        // Nothing is drawn when the series lacks this plot's field.
        if (!ArrayUtil.containsElement(timeSeries.getFields(), getField())) {
            return;
        }

        Graphics2D g2d = (Graphics2D) g;

        // seekTo(current) is called after each move, so current holds the time of the iterator's
        // point, which the loops compare with start and end.
        DateTime current = new DateTime();
        TimeSeriesIterator datamechanism = timeSeries.getSmallerOrEqualIterator(start);
        datamechanism.seekTo(current);

        // Without stretching, a point lying exactly at start makes drawing begin one point
        // earlier.
        if (getLayer().getChartSpace().getChartProperties().getStretchPeriod() == StretchPeriod.none) {
            if (current.millis == start.millis) {
                datamechanism.moveBackward();
            }
        }

        TimeSeriesField timeseriesfield2 = getField();

        int i7;

        // step back over at most 100 undefined values
        for (i7 = 100; !datamechanism.isAtHead() && Double.isNaN(datamechanism.getDoubleValue(timeseriesfield2)) &&
                i7-- != 0; datamechanism.moveBackward()) ;
        // current is updated to the point the backward search stopped on. For example, if start
        // falls on a gap of three NaN values, drawing begins at the defined point before them.
        datamechanism.seekTo(current);

        // If no defined value lies behind, walk forward to the first defined one. Give up when the
        // series ends or when a gap runs beyond end.
        if (datamechanism.isAtHead() || Double.isNaN(datamechanism.getDoubleValue(timeseriesfield2))) {
            while (true) {
                if (!datamechanism.moveForward()) {
                    return;
                }

                datamechanism.seekTo(current);

                if (!Double.isNaN(datamechanism.getDoubleValue(timeseriesfield2))) {
                    break;
                }

                if (current.millis > end.millis) {
                    return;
                }
            }
        }

        // Types 2 and 3 draw a square of color2 behind each marker, and type 3 also makes the
        // square and the marker one pixel larger. Type 4 draws in XOR mode against color3, which
        // is undone after the loop.
        boolean flag = type == 3 || type == 2;
        boolean flag4 = type == 3;

        if (type == 4) {
            g2d.setXORMode(color3);
        }

        int i3 = 0;
        Stroke stroke = g2d.getStroke();
        // A plot stroke, when set, replaces the graphics stroke only for this call and is restored
        // at the end.
        BasicStroke basicstroke = getStroke();

        if (basicstroke != null) {
            g2d.setStroke(basicstroke);
        }

        do {
            datamechanism.seekTo(current);
            // The bar width is taken for each point, so markers can differ in size across the
            // chart.
            int i = widthSupplier.barWidthFor(current);

            Debug.assertTrue(i > 0);
            double d = datamechanism.getDoubleValue(timeseriesfield2);

            if (Price.isValid(d)) {
                int j2 = ycoordinatemapper.valueToY(d);
                int l2 = BarWidthCalculator.getUsefulBarWidth(i);
                int i9 = l2 / 2;
                int j9 = xcoordinatemapper.dateToX(current);
                // The marker size is two thirds of the usable bar width, at least 1. For example,
                // width 9 gives j7 6, k7 7 and a backing square of side l7 9, all placed around
                // the centre j9 + i9.
                int j7 = l2 > 1 ? (l2 << 1) / 3 : 1;
                int k7 = j7 + 1;
                int l7 = j7 + 3;

                if (flag) {
                    g2d.setColor(color2);
                    int i8 = flag4 ? 1 : 0;
                    // With l7 9, the square starts 3 pixels left of the centre and is 8 pixels
                    // wide, or 9 for type 3.
                    g2d.fillRect((j9 + i9) - l7 / 2 + 1, (j2 - l7 / 2) + 1, (l7 + i8) - 1, (l7 + i8) - 1);
                }

                g2d.setColor(type != 5 ? getColor() : PrintUtils.toPrinterFriendlyColor(getColor()));
                // Type 3 draws the marker with size k7 instead of j7, and type 5 converts the
                // colour for printing.
                fillMarker(g2d, (j9 + i9) - k7 / 2 + 1, (j2 - k7 / 2) + 1,
                             flag4 ? k7 : j7, flag4 ? k7 : j7);

                // Drawing stops after the first defined point at or past end, so exactly one point
                // beyond the window is still drawn.
                if (current.millis >= end.millis) {
                    break;
                }
            } else {
                // Undefined points before end are skipped; continue goes straight to the
                // moveForward check.
                if (current.millis <= end.millis) {
                    continue;
                }

                // Past end, only undefined points are counted, and 100 of them end the loop, so a
                // long gap does not walk to the end of the series.
                i3++;

                if (i3 >= 100) {
                    break;
                }
            }
        } while (datamechanism.moveForward());

        // XOR mode is switched off only for type 4, the only type that set it.
        if (type == 4) {
            g2d.setPaintMode();
        }

        if (basicstroke != null) {
            g2d.setStroke(stroke);
        }
    }

    /**
     * Fills the marker of one point within the given box: a circle here.
     */
    protected void fillMarker(Graphics2D g2d, int x, int y, int width, int height) {
        g2d.fillOval(x, y, width, height);
    }

    @Override
    public final boolean hitTest(int i, int j, XCoordinateMapper xcoordinatemapper, YCoordinateMapper ycoordinatemapper,
                                 BarWidthSupplier2 barwidthsupplier2, FormatDefinition formatdefinition) {
        // stepToX fills datetime with the step under cursor x i and returns that step's x, i4, on
        // the same scale as dateToX.
        DateTime datetime = new DateTime();
        int i4 = xcoordinatemapper.stepToX(i, datetime);
        TimeSeriesField timeseriesfield = getField();
        // Like draw, the search steps back over at most 100 NaN values to reach a defined point at
        // or before the cursor's step; if none is found, there is no hit.
        TimeSeriesIterator datamechanism = timeSeries.getSmallerOrEqualIterator(datetime);

        int i6;
        for (i6 = 100; !datamechanism.isAtHead() && Double.isNaN(datamechanism.getDoubleValue(timeseriesfield)) &&
                i6-- != 0; datamechanism.moveBackward()) ;

        if (datamechanism.isAtHead() || Double.isNaN(datamechanism.getDoubleValue(timeseriesfield))) {
            return false;
        }

        // datetime2 and d describe the left end of the segment under the cursor, and datetime3 and
        // d1 the right end; d1 starts equal to d.
        DateTime datetime2 = new DateTime();
        DateTime datetime3 = new DateTime();
        datamechanism.seekTo(datetime2);
        double d = datamechanism.getDoubleValue(timeseriesfield);
        double d1 = d;

        // A defined point before the cursor's step is the left end, so the right end is the next
        // valid point; running out of data means no hit.
        if (datetime2.millis < datetime.millis) {
            do {
                if (!datamechanism.moveForward()) {
                    return false;
                }
            } while (!Price.isValid(datamechanism.getDoubleValue(timeseriesfield)));

            datamechanism.seekTo(datetime3);
            d1 = datamechanism.getDoubleValue(timeseriesfield);
        } else {
            if (Debug.assertsEnabled) {
                Debug.assertTrue(datetime2.millis == datetime.millis);
            }
            // Here the defined point sits at the cursor's step itself. Left of its centre, the
            // segment ends there and starts at the previous defined point; right of its centre,
            // the segment starts there.
            int k4 = barwidthsupplier2.barWidthFor(datetime2);

            if (i <= i4 + BarWidthCalculator.getUsefulBarWidth(k4) / 2) {
                datetime3.setTo(datetime2);

                // Steps back at least once, then keeps stepping over NaN values; reaching the head
                // means there is no left end.
                do {
                    datamechanism.moveBackward();
                } while (!datamechanism.isAtHead() && Double.isNaN(datamechanism.getDoubleValue(timeseriesfield)));

                if (datamechanism.isAtHead()) {
                    return false;
                }

                datamechanism.seekTo(datetime2);
                d = datamechanism.getDoubleValue(timeseriesfield);
            } else {
                do {
                    if (!datamechanism.moveForward()) {
                        return false;
                    }
                } while (!Price.isValid(datamechanism.getDoubleValue(timeseriesfield)));

                datamechanism.seekTo(datetime3);
                d1 = datamechanism.getDoubleValue(timeseriesfield);
            }
        }

        // Failed checks are caught and logged with the times and values instead of propagating, so
        // hit testing goes on.
        if (Debug.assertsEnabled) {
            try {
                Debug.assertTrue(datetime2.millis < datetime3.millis);
                Debug.assertTrue(!(datetime2.millis > datetime.millis ||
                                   datetime.millis > datetime3.millis));
                Debug.assertTrue(Price.isValid(d) && Price.isValid(d1));
            } catch (AssertFailed _ex) {
                Debug.logInfo((new StringBuilder()).append("T : ").append(datetime2.toDateTimeString()).append(" -> ").append(datetime.toDateTimeString()).append(" -> ").append(datetime3.toDateTimeString()).toString());

                Debug.logInfo((new StringBuilder()).append("Def : ").append(Price.isValid(d)).append("/").append(Price.isValid(d1)).toString());
            }
        }

        // The segment ends are the bar centres, dateToX plus half the usable width; for example, x
        // 100 and usable width 8 give 104.
        int j4 = xcoordinatemapper.dateToX(datetime2);
        int j3 = j4 + BarWidthCalculator.getUsefulBarWidth(barwidthsupplier2.barWidthFor(datetime2)) / 2;
        int k3 = xcoordinatemapper.dateToX(datetime3);
        int l3 = k3 + BarWidthCalculator.getUsefulBarWidth(barwidthsupplier2.barWidthFor(datetime3)) / 2;

        if (Debug.assertsEnabled) {
            try {
                Debug.assertTrue(j3 <= i && i <= l3);
            } catch (AssertFailed _ex) {
                Debug.logInfo((new StringBuilder()).append("X : ").append(j3).append(" -> ").append(i).append(" -> ").append(l3).toString());
            }
        }

        int i5 = ycoordinatemapper.valueToY(d);
        int l4 = ycoordinatemapper.valueToY(d1);

        // horizontal step to the next point, then vertical step to its value
        return Geometry.isNearLine(i, j, j3, i5, l3, i5, false, false,
                          4) || Geometry.isNearLine(i, j, l3, i5, l3, l4, false, false, 4);
    }

    /**
     * True only when the owner is a raw data layer, that layer is set, and its chart aggregates by
     * tick.
     */
    private boolean isTickChart() {
        return getOwner() instanceof RawDataLayerObject &&
            getOwner().getLayer() != null &&
            getOwner().getLayer().getChartSpace().getChartProperties().getAggregation() == Aggregation.tick;
    }

    @Override
    public final boolean matches(Plot plot) {
        // On a tick chart, the colour and field are copied for the owner's main plot and its first
        // two listed plots. The other plot's owner must also be a RawDataLayerObject holding
        // CirclePlots in those places, or a cast throws ClassCastException.
        if (plot instanceof CirclePlot && isTickChart()) {
            RawDataLayerObject my = (RawDataLayerObject) getOwner();
            RawDataLayerObject other = (RawDataLayerObject) plot.getOwner();
            ((CirclePlot) my.getPlot()).setColor(((CirclePlot) other.getPlot()).getColor());
            ((CirclePlot) my.getPlot()).setField(((CirclePlot) other.getPlot()).getField());
            ((CirclePlot) my.getPlots().get(0)).setColor(((CirclePlot) other.getPlots().get(0)).getColor());
            ((CirclePlot) my.getPlots().get(0)).setField(((CirclePlot) other.getPlots().get(0)).getField());
            ((CirclePlot) my.getPlots().get(1)).setColor(((CirclePlot) other.getPlots().get(1)).getColor());
            ((CirclePlot) my.getPlots().get(1)).setField(((CirclePlot) other.getPlots().get(1)).getField());
            return true;
        } else {
            return super.matches(plot);
        }
    }

    @Override
    public PropertyEditor getPropertyEditor() {
        // Tick charts get the three-colour editor; other charts edit only this plot's colour.
        if (isTickChart()) {
            return new MyTickChartPropertyEditor(this);
        } else {
            return new ColorPropertyPanel(this);
        }
    }

    /**
     * Edits the colours, but not the fields, of the same three plots that matches copies, taken
     * from the owner of the plot the editor was built for.
     */
    static final class MyTickChartPropertyEditor extends ChartObjectPropertiesPanel
    {

        private CirclePlot mainPlot;
        private CirclePlot firstPlot;
        private CirclePlot secondPlot;

        private ColorPicker mainColorPicker;
        private ColorPicker firstColorPicker;
        private ColorPicker secondColorPicker;

        MyTickChartPropertyEditor(CirclePlot circleplot)
        {
            // The casts require a raw data layer owner whose main plot and first two listed plots
            // are CirclePlots.
            RawDataLayerObject dataLayer = (RawDataLayerObject) circleplot.getOwner();
            mainPlot = (CirclePlot) dataLayer.getPlot();
            firstPlot = (CirclePlot) dataLayer.getPlots().get(0);
            secondPlot = (CirclePlot) dataLayer.getPlots().get(1);
            mainColorPicker = new ColorPicker(mainPlot.getColor());
            firstColorPicker = new ColorPicker(firstPlot.getColor());
            secondColorPicker = new ColorPicker(secondPlot.getColor());
            createPanel("main", 0, 0, 1, 1);
            // One flow row per plot, in rows 0, 1 and 2, each with its label beside its picker.
            addFlowRow("main", new Component[] {
                    new LCLabel(UiStrings.getText("comp.chart.ttc")), mainColorPicker
                }, 0, 0, 1, 1, 0, true);

            addFlowRow("main", new Component[] {
                    new LCLabel(UiStrings.getText("comp.chart.tbc")), firstColorPicker
                }, 0, 1, 1, 1, 0, true);

            addFlowRow("main", new Component[] {
                    new LCLabel(UiStrings.getText("comp.chart.tac")), secondColorPicker
                }, 0, 2, 1, 1, 0, true);
        }

        public final void applyChanges()
        {
            // Only colours are written back; each plot keeps its field.
            mainPlot.setColor(mainColorPicker.getColor());
            firstPlot.setColor(firstColorPicker.getColor());
            secondPlot.setColor(secondColorPicker.getColor());
        }

        @Override
        public final boolean canClose() {
            return false;
        }
    }
}
