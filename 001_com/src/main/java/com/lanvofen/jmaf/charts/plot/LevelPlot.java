/*
 * Draws a time-series field as a staircase: each valid value is joined to the next by a horizontal
 * segment at the old level, then a vertical segment to the new level, ending at the centre of the
 * new point's bar. draw finds a starting point at or just before the visible range, stepping over
 * NaN gaps, then walks forward through the iterator until it passes lastDate. hitTest rebuilds the
 * single step under a pixel with the same iterator rules and measures the distance to its two
 * segments. In tick-chart aggregation, matches and the nested editor work on the owner's primary
 * plot and its plots at indexes 0 and 1 together.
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
import com.lanvofen.util.awt.ThickLine;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

/**
 * Level Plot (Implementation): draws the values as steps.
 */

public class LevelPlot extends LinePlot {

    public LevelPlot(ChartDataSource timeSeries, LayerObject obj, TimeSeriesField field) {
        super(timeSeries, obj, field);
    }

    public LevelPlot(ChartDataSource timeSeries, LayerObject obj, TimeSeriesField field, Color color) {
        super(timeSeries, obj, field, color);
    }

    //////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void draw(Graphics graphics, XCoordinateMapper xCoordinateMapper,
                           YCoordinateMapper yCoordinateMapper, ConstDateTime firstDate,
                           ConstDateTime lastDate, BarWidthSupplier2 barWidthSupplier,
                           FormatDefinition formatDefinition, int styleBit, Color bg, Color xor) {

        // Returns without drawing when the data source does not carry this plot's field, so the
        // iterator is never read for it.
        if (!ArrayUtil.containsElement(timeSeries.getFields(), this.getField()))
            return; // no field to display

        Graphics2D g = (Graphics2D) graphics;

        // dtCurrent is read after every seekTo call as the iterator's current date, so it must be
        // refreshed after each move before it is compared or mapped.
        DateTime dtCurrent = new DateTime();
        TimeSeriesIterator startIter = timeSeries.getSmallerOrEqualIterator(firstDate);
        startIter.seekTo(dtCurrent);

        // With no stretch period, a start point that falls exactly on firstDate is moved back one
        // point, so drawing begins one point earlier and the step into the first visible date is
        // included.
        if (getLayer().getChartSpace().getChartProperties().getStretchPeriod() == StretchPeriod.none) {

            if (dtCurrent.millis == firstDate.millis)
                startIter.moveBackward();
        }

        TimeSeriesField theField = this.getField();

        int cnt = 100;

        // Step back over missing values, at most 100 points.

        for (; ;) {
            if (startIter.isAtHead())
                break;

            double dval = startIter.getDoubleValue(theField);
            if (!Double.isNaN(dval)) {
                break;
            }

            // cnt is tested before it is decremented, so the loop stops after 100 backward moves
            // with no valid value and leaves the iterator on a NaN point.
            if (cnt-- == 0)
                break;

            startIter.moveBackward();
        }
        // Refreshes dtCurrent after the backward moves, because the check below and the forward
        // search both use the point actually reached.
        startIter.seekTo(dtCurrent);

        // A point is usable only if the iterator is not at the head and its value is not NaN; at
        // the head, or after 100 NaN points, the search turns forward instead.
        if (!startIter.isAtHead() && !Double.isNaN(startIter.getDoubleValue(theField)))
        {

            // a valid starting value was found

        } else {

            // Forward search for the first non-NaN value, which draws nothing if the data ends or
            // a NaN point lies past lastDate; a valid point past lastDate is still accepted,
            // because the value test comes before the date test.
            for (; ;) {
                if (!startIter.moveForward())
                    return; // not found

                startIter.seekTo(dtCurrent);

                double value = startIter.getDoubleValue(theField);
                if (!Double.isNaN(value)) // found
                {
                    break;
                }

                if (dtCurrent.millis > lastDate.millis)
                    return; // not found, gone past range
            }

        }

        // starting point of the first step
        int localX = xCoordinateMapper.dateToX(dtCurrent) + barWidthSupplier.barWidthFor(dtCurrent) / 2;
        // localX and localY hold the pixel end of the last valid point drawn, and each new step
        // starts from there.
        int localY = yCoordinateMapper.valueToY(startIter.getDoubleValue(theField));

        // styleBit 2 and 3 draw a background halo under each step, 3 also uses 2-pixel segments
        // with larger raised markers, 4 draws in XOR mode with the xor colour, and 5 uses a
        // printer-friendly form of the plot colour.
        boolean isDrawingBars = styleBit == 3 || styleBit == 2;
        boolean is3DBars = styleBit == 3;

        // Antialiasing is switched off for the whole draw and the saved hint is put back at the
        // end; the stroke is swapped only when the plot has its own and is restored the same way.
        Object rendering = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        if (styleBit == 4) {
            g.setXORMode(xor);
        }

        // cnt is reused here to count invalid points met after lastDate, which bounds the forward
        // walk below.
        cnt = 0;

        Stroke oldStroke = g.getStroke();
        BasicStroke currentStroke = this.getStroke();

        if (currentStroke != null) {
            g.setStroke(currentStroke);
        }

        while (true) {

            if (!startIter.moveForward())
                break;

            startIter.seekTo(dtCurrent);

            int barWidth2 = barWidthSupplier.barWidthFor(dtCurrent);

            Debug.assertTrue(barWidth2 > 0);

            double value = startIter.getDoubleValue(theField);
            // Invalid points are skipped without moving localX and localY, so the next valid point
            // is joined straight to the last valid one across the gap.
            if (Price.isValid(value)) {

                int yVal = yCoordinateMapper.valueToY(value);

                barWidth2 = BarWidthCalculator.getUsefulBarWidth(barWidth2);

                int hBW = barWidth2 / 2;
                int destX = xCoordinateMapper.dateToX(dtCurrent);

                // Marker size follows the bar: a useful bar width of 9 gives size 6, rectSize 7
                // and dotSize 9; a width of 1 or less gives size 1.
                int size = barWidth2 <= 1 ? 1 : (barWidth2 * 2) / 3;
                int rectSize = size + 1;
                int dotSize = size + 3;

                int lineThickness;

                // The halo is drawn first in the background colour, 3 pixels wider than the stroke
                // or 4 pixels with no stroke, with square dots at both ends, so the coloured step
                // drawn next sits on a clear band.
                if (isDrawingBars) {

                    g.setColor(bg);
                    lineThickness = (currentStroke != null ? (int) currentStroke.getLineWidth() + 3 : 4);
                    ThickLine.drawThickLine(g, localX, localY, destX + hBW, localY, lineThickness);
                    ThickLine.drawThickLine(g, destX + hBW, localY, destX + hBW, yVal, lineThickness);

                    g.fillRect(localX + 1 - dotSize / 2, localY + 1 - dotSize / 2, dotSize, dotSize);
                    g.fillRect(destX + hBW + 1 - dotSize / 2, yVal + 1 - dotSize / 2, dotSize, dotSize);
                }

                if (styleBit == 5)
                    g.setColor(PrintUtils.toPrinterFriendlyColor(getColor()));
                else
                    g.setColor(getColor());

                // skip steps too long to draw
                if (Math.max(Math.abs(destX + hBW - localX), Math.abs(yVal - localY)) < 3000) {

                    // The 3D style draws both segments 2 pixels thick with raised markers of
                    // rectSize at each end; the plain style uses the current stroke and markers of
                    // size.
                    if (is3DBars) {

                        lineThickness = 2;

                        ThickLine.drawThickLine(g, localX, localY, destX + hBW, localY, lineThickness);
                        ThickLine.drawThickLine(g, destX + hBW, localY, destX + hBW, yVal, lineThickness);

                        g.fill3DRect(localX + 1 - rectSize / 2, localY + 1 - rectSize / 2, rectSize, rectSize, true);
                        g.fill3DRect(destX + hBW + 1 - rectSize / 2, yVal + 1 - rectSize / 2, rectSize, rectSize, true);

                    } else {

                        g.drawLine(localX, localY, destX + hBW, localY);
                        g.drawLine(destX + hBW, localY, destX + hBW, yVal);

                        g.fill3DRect(localX + 1 - rectSize / 2, localY + 1 - rectSize / 2, size, size, true);
                        g.fill3DRect(destX + hBW + 1 - rectSize / 2, yVal + 1 - rectSize / 2, size, size, true);
                    }
                }

                // The origin advances even when a step was too long to draw, so the next step
                // still starts from this point's bar centre.
                localX = destX + hBW;
                localY = yVal;

                // The walk stops at the first valid point on or after lastDate, once the step to
                // it is drawn, so the staircase reaches the right edge.
                if (dtCurrent.millis < lastDate.millis)
                    continue;

            } else /* Found invalid data */ {

                // ++cnt is evaluated only once the date is past lastDate, so invalid points inside
                // the range never count; beyond lastDate the walk stops at the 100th invalid
                // point.
                if (dtCurrent.millis <= lastDate.millis || ++cnt < 100)
                    continue;

            }

            break;
        }

        // Undoes the XOR mode, stroke and antialiasing changes made above; the colour is left as
        // last set.
        if (styleBit == 4)
            g.setPaintMode();

        if (currentStroke != null)
            g.setStroke(oldStroke);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, rendering);
    }

    //////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public final boolean hitTest(int x, int y, XCoordinateMapper mapper, YCoordinateMapper yMapper, BarWidthSupplier2 bwCalc, FormatDefinition formatDefinition) {

        DateTime dt = new DateTime();
        // stepToX fills dt with the date under pixel x and returns the pixel x that, plus half the
        // bar width, is compared with x below.
        int startStep = mapper.stepToX(x, dt);

        TimeSeriesField theField = getField();
        TimeSeriesIterator iter = timeSeries.getSmallerOrEqualIterator(dt);

        // The same bounded backward search as in draw, except that running out of the 100 tries
        // means no hit.
        int cnt = 100;

        for (; ;) {

            if (iter.isAtHead())
                break;

            double value = iter.getDoubleValue(theField);
            if (!Double.isNaN(value)) {
                break;
            }

            if (cnt-- == 0)
                return false;

            iter.moveBackward();
        }


        // Point A must be a non-NaN value that is not at the head, or there is no step to test.
        if (iter.isAtHead() || Double.isNaN(iter.getDoubleValue(theField)))
            return false;

        DateTime dtA = new DateTime();
        DateTime dtB = new DateTime();

        iter.seekTo(dtA);

        double vA, vB;

        vA = vB = iter.getDoubleValue(theField);

        // When A lies strictly before the cursor date, x is inside the step from A to the next
        // valid point B; with points at t=10 and t=15 and the cursor at t=12, A is 10 and B is 15.
        if (dtA.millis < dt.millis) {

            // find x > dt

            for (; ;) {
                // Skips forward over invalid values; reaching the end of the data means no hit.
                if (!iter.moveForward())
                    return false; // not found

                vB = iter.getDoubleValue(theField);
                if (!Price.isValid(vB))
                    continue;

                iter.seekTo(dtB);

                break;
            }

        } else {

            if (Debug.assertsEnabled) {
                Debug.assertTrue(dtA.millis == dt.millis);
            }

            // When the cursor date is exactly a point's date, its bar centre splits it: at or left
            // of the centre, x belongs to the step arriving at this point, so it becomes B and A
            // is the previous non-NaN point; right of the centre, x belongs to the step leaving
            // it.
            if (x <= startStep + BarWidthCalculator.getUsefulBarWidth(bwCalc.barWidthFor(dtA)) / 2) {

                dtB.setTo(dtA);

                for (; ;) {
                    iter.moveBackward();

                    if (iter.isAtHead())
                        return false;

                    vA = iter.getDoubleValue(theField);

                    if (Double.isNaN(vA))
                        continue;

                    break;
                }
                // Fills dtA with the date of the new A; vA was already read at that point.
                iter.seekTo(dtA);

            } else {

                // find x > dt

                for (; ;) {
                    if (!iter.moveForward())
                        return false; // not found

                    vB = iter.getDoubleValue(theField);
                    if (!Price.isValid(vB))
                        continue;

                    iter.seekTo(dtB);

                    break;
                }

            }

        }

        // These checks only log the dates and validity when the bracketing fails and never change
        // the result.
        if (Debug.assertsEnabled) {
            try {
                Debug.assertTrue(dtA.millis < dtB.millis);
                Debug.assertTrue(dtA.millis <= dt.millis && dt.millis <= dtB.millis);
                Debug.assertTrue(Price.isValid(vA) && Price.isValid(vB));
            } catch (AssertFailed e) {
                Debug.logInfo("T : " + dtA.toDateTimeString() + " -> " + dt.toDateTimeString() + " -> " + dtB.toDateTimeString());
                Debug.logInfo("Def : " + Price.isValid(vA) + "/" + Price.isValid(vB));
            }
        }

        int localX = mapper.dateToX(dtA);
        int destX = mapper.dateToX(dtB);

        // Both ends sit at bar centres using getUsefulBarWidth, the width draw uses for step ends.
        localX += BarWidthCalculator.getUsefulBarWidth(bwCalc.barWidthFor(dtA)) / 2;
        destX += BarWidthCalculator.getUsefulBarWidth(bwCalc.barWidthFor(dtB)) / 2;

        if (Debug.assertsEnabled) {
            try {
                Debug.assertTrue(localX <= x && x <= destX);
            } catch (AssertFailed e) {
                Debug.logInfo("X : " + localX + " -> " + x + " -> " + destX);
            }
        }

        // The step runs horizontally at A's level from A to B's x, then vertically to B's level,
        // the same shape draw produces; each segment accepts points within 4 pixels.
        int localY = yMapper.valueToY(vA);
        int destY = yMapper.valueToY(vB);

        // first try the short line
        if (Geometry.isPointNearLine(x, y, localX, localY, destX, localY, false, false, 4))
            return true;

        // try the vertical line
        if (Geometry.isPointNearLine(x, y, destX, localY, destX, destY, false, false, 4))
            return true;

        return false;
    }

    /**
     * When Level plot is used for TickChart layer, then some additional requirements
     * are imposed.
     */
    private boolean isTickChart() {

        // Each condition guards the next: an owner of another type or a null layer gives false
        // before the chart properties are read.
        if (getOwner() instanceof RawDataLayerObject) {
            if (getOwner().getLayer()!=null) {
                if (getOwner().getLayer().getChartSpace().getChartProperties().getAggregation()== Aggregation.tick) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * In a tick chart, copies the colours and fields of the other owner's plots
     * to this owner's plots.
     */
    @Override
    public final boolean matches(Plot obj) {

        // In a tick chart both owners are cast to RawDataLayerObject, and each must have a
        // LevelPlot primary plot and LevelPlot entries at indexes 0 and 1, otherwise a cast or
        // index exception is thrown.
        if (obj instanceof LevelPlot) {
            if (isTickChart()) {
                RawDataLayerObject objThis = (RawDataLayerObject) getOwner();
                RawDataLayerObject objOther = (RawDataLayerObject) obj.getOwner();

                ((LevelPlot) objThis.getPlot()).setColor(((LevelPlot) objOther.getPlot()).getColor());
                ((LevelPlot) objThis.getPlot()).setField(((LevelPlot) objOther.getPlot()).getField());

                ((LevelPlot) objThis.getPlots().get(0)).setColor(((LevelPlot) objOther.getPlots().get(0)).getColor());
                ((LevelPlot) objThis.getPlots().get(0)).setField(((LevelPlot) objOther.getPlots().get(0)).getField());

                ((LevelPlot) objThis.getPlots().get(1)).setColor(((LevelPlot) objOther.getPlots().get(1)).getColor());
                ((LevelPlot) objThis.getPlots().get(1)).setField(((LevelPlot) objOther.getPlots().get(1)).getField());

                // Returns true after copying, without consulting super.matches.
                return true;
            }
        }
        return super.matches(obj);
    }

    /**
     * Return editor component instance that will enable viewing/editing of the properties
     * of the Plot.
     * If plot is used in tick chart context, then special tick chart specific
     * editor is to be used. If not, default color editor is to be used.
     */
    @Override
    public PropertyEditor getPropertyEditor() {

        if (isTickChart()) {
            return new MyTickChartPropertyEditor(this);
        } else {
            return new ColorPropertyPanel(this);
        }
    }


    /**
     * Colour chooser panel for tick chart.
     *
     */
    static final class MyTickChartPropertyEditor extends ChartObjectPropertiesPanel {
        private static final LanguageManager uiStrings = LanguageManager.getInstance();


        /**
         * The owner's primary plot and its plots at indexes 0 and 1, the same three that matches
         * copies, each paired with a picker seeded from its current colour.
         */
        private LevelPlot primaryPlot;
        private LevelPlot firstPlot;
        private LevelPlot secondPlot;

        private ColorPicker primaryColorPicker;
        private ColorPicker firstColorPicker;
        private ColorPicker secondColorPicker;

        MyTickChartPropertyEditor(LevelPlot plot) {

            RawDataLayerObject obj = (RawDataLayerObject) plot.getOwner();

            primaryPlot = (LevelPlot) obj.getPlot();
            firstPlot = (LevelPlot) obj.getPlots().get(0);
            secondPlot = (LevelPlot) obj.getPlots().get(1);

            primaryColorPicker = new ColorPicker(primaryPlot.getColor());
            firstColorPicker = new ColorPicker(firstPlot.getColor());
            secondColorPicker = new ColorPicker(secondPlot.getColor());

            {
                // One "main" panel holds three label-and-picker rows at grid rows 0, 1 and 2, in
                // the same order as the plots above.
                createPanel("main", 0, 0, 1, 1);

                addFlowRow("main", new Component[]{
                    new LCLabel(uiStrings.getString("comp.chart.ttc")),
                    primaryColorPicker
                }, 0, 0, 1, 1, 0, true);

                addFlowRow("main", new Component[]{
                    new LCLabel(uiStrings.getString("comp.chart.tbc")),
                    firstColorPicker
                }, 0, 1, 1, 1, 0, true);

                addFlowRow("main", new Component[]{
                    new LCLabel(uiStrings.getString("comp.chart.tac")),
                    secondColorPicker
                }, 0, 2, 1, 1, 0, true);
            }
        }

        public final void applyChanges() {

            // Each plot keeps its colour until this copies the picker values back.
            primaryPlot.setColor(primaryColorPicker.getColor());
            firstPlot.setColor(firstColorPicker.getColor());
            secondPlot.setColor(secondColorPicker.getColor());
        }

        @Override
        public final boolean canClose() {
            return false;
        }
    }
}
