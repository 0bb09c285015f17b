/*
 * Draws a straight line for an owning layer object, optionally extended past either endpoint, and
 * answers hit tests and value lookups for it. Each draw or hit test first clears the reusable data
 * holder's enabled flag and asks the data source to refill it with screen coordinates, per-end
 * extension flags and end labels. Drawing then paints an optional shadow, the line and the two
 * labels. getLineValueAt reads whatever the last refill left in that holder, and returns NaN while
 * the holder is not enabled. Min/max queries go to the data source, and data view lines come from
 * an optional provider.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.RelativeStrengthable;
import com.lanvofen.jmaf.charts.VerticalScaleOrnament;
import com.lanvofen.jmaf.charts.VisualObjectWithStandardProperties;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;
import com.lanvofen.util.Geometry;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ExtendedLine;
import com.lanvofen.util.awt.TextPainter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;

public final class LineVisualObject extends VisualObjectWithStandardProperties implements RelativeStrengthable {
    private LayerObject owner;
    /**
     * Line thickness in pixels; setWidth checks it lies in 1..10 when Debug parameter checks are
     * on.
     */
    private int width = 1;
    private LineVisualObjectDataSource dataSource;
    /**
     * One holder reused by every draw and hit test; getLineValueAt reads the coordinates the
     * latest refill stored here.
     */
    private LineVisualObjectData data = new LineVisualObjectData();
    private DataViewLinesProvider dataViewLinesProvider = null;
    /**
     * Shared zero-length result for getLinesAt when no provider is set, so callers never get null.
     */
    private static final DataViewLine[] emptyLines = new DataViewLine[]{};


    public LineVisualObject(LayerObject owner, LineVisualObjectDataSource dataSource) {
        this.owner = owner;
        this.dataSource = dataSource;
    }

    public LineVisualObject(LayerObject owner, LineVisualObjectDataSource dataSource, Color color) {
        this.owner = owner;
        this.dataSource = dataSource;
        setColor(color);
    }

    public LineVisualObject(LayerObject owner, LineVisualObjectDataSource dataSource, Color color, int
            width) {
        this(owner, dataSource, color);
        setWidth(width);
    }

    /**
     * Copies only color and width from the given line; its data view lines provider is not carried
     * over.
     */
    public LineVisualObject(LayerObject owner, LineVisualObjectDataSource dataSource, LineVisualObject
            lineVisualObject) {
        this(owner, dataSource, lineVisualObject.getColor(), lineVisualObject.getWidth());
    }


    public final LayerObject getOwner() {
        return owner;
    }

    public final boolean hitTest(int mouseX, int mouseY, XCoordinateMapper xCoordinateMapper, YCoordinateMapper
            yCoordinateMapper, BarWidthSupplier2 barWidthSupplier, FormatDefinition format) {
        // Cleared before the refill, so if the source never calls a setter the holder stays
        // disabled and getLineValueAt answers NaN.
        data.enabled = false;
        dataSource.computeData(xCoordinateMapper, yCoordinateMapper, barWidthSupplier, format, data);
        // The tolerance grows with thickness: width 1 accepts points within 5 pixels, including
        // along the extended parts.
        return Geometry.isNearLine(mouseX, mouseY, data.getX1(), data.getY1(), data.getX2
                (), data.getY2(), data.getExtend1(), data.getExtend2(), 4 + width);
    }

    public final void updateMinMax(MinMaxFinder minMaxFinder, DateTime minimumTime, DateTime maximumTime) {
        dataSource.findMinMax(minMaxFinder, minimumTime, maximumTime);
    }

    public final double getValueAt(ConstDateTime dateTime) {
        // Always NaN; per-date values for this line come from getLineValueAt and getLinesAt
        // instead.
        return Double.NaN;
    }

    /**
     * Same as updateMinMaxWithValue.
     */
    public final void updateMinMax(MinMaxFinder minMaxFinder, DateTime minimumTime, DateTime maximumTime,
            double minContribution) {
        updateMinMaxWithValue(minMaxFinder, minimumTime, maximumTime, minContribution);
    }

    public final void updateMinMaxWithValue(MinMaxFinder minMaxFinder, DateTime minimumTime, DateTime
            maximumTime, double minContribution) {
        dataSource.findMinMaxWithValue(minMaxFinder, minimumTime, maximumTime, minContribution);
    }

    @Override
    public final PropertyEditor getPropertyEditor() {
        return null;
    }

    public final void draw(Graphics g, XCoordinateMapper xCoordinateMapper, YCoordinateMapper
            yCoordinateMapper, ConstDateTime minDate, ConstDateTime maxDate, BarWidthSupplier2 barWidthSupplier, FormatDefinition format, int paintMode, Color shadowColor, Color xorColor) {
        data.enabled = false;
        // The refill happens before the visibility check, so the holder is kept current even when
        // nothing is painted.
        dataSource.computeData(xCoordinateMapper, yCoordinateMapper, barWidthSupplier, format, data);
        int x1;
        if (dataSource.isVisible(xCoordinateMapper)) {
            x1 = data.getX1();
        } else {
            return;
        }
        int y1 = data.getY1();
        int x2 = data.getX2();
        int y2 = data.getY2();
        boolean extend1 = data.getExtend1();
        boolean extend2 = data.getExtend2();
        int thickness = width;
        String label1;
        String label2;
        label1 = data.getP1Text();
        label2 = data.getP2Text();
        if (paintMode == 4) {
            g.setXORMode(xorColor);
        }
        // Modes 2 and 3 paint a wider shadow first so the line lies on top; with width 2, mode 3
        // gives a 5 px shadow and a 3 px line, mode 2 a 3 px shadow and a 2 px line.
        boolean drawShadow = paintMode == 3 ||
                paintMode == 2;
        boolean fatLine = paintMode == 3;
        if (drawShadow) {
            // draw the shadow wider than the line.
            int extraWidth = fatLine ? 3 : 1;
            g.setColor(shadowColor);
            ExtendedLine.drawClippedLine(g, x1, y1, x2, y2, extend1, extend2, thickness + extraWidth);
        }
        // Mode 5 swaps the color for its printer-friendly form; every other mode uses the color as
        // set.
        g.setColor(paintMode == 5 ?
                PrintUtils.toPrinterFriendlyColor(getColor()) :
                getColor()
        );
        ExtendedLine.drawClippedLine(g, x1, y1, x2, y2, extend1, extend2, fatLine ? thickness + 1 :
                thickness);
        if (paintMode == 4) {
            g.setPaintMode();
        }
        // The component is only used by XOR text painting; without a layer, the y mapper must be a
        // ChameleonPanel or the cast fails.
        Layer layer = owner.getLayer();
        Container component;
        if (layer != null) {
            component = layer.getLayerGroup().getRealPanel();
        } else {
            component = ((ChameleonPanel) yCoordinateMapper).getRealPanel();
        }
        // Each label is anchored at its own endpoint with the other endpoint as reference, placed
        // thickness + 1 pixels off the line.
        drawLabel(g, label1, x1, y1, x2, y2, thickness + 1, paintMode == 4, xorColor,
                component);
        drawLabel(g, label2, x2, y2, x1, y1, thickness + 1, paintMode == 4, xorColor,
                component);
    }
    private static void drawLabel(Graphics g, String text, int x1, int y1, int x2, int y2, int
            distanceFromLine, boolean isXor, Color xorColor, Component component) {
        // A missing label is simply not drawn.
        if (text == null) return;
        FontMetrics fm = g.getFontMetrics();
        int textWidth = fm.stringWidth(text);
        int hGap = fm.charWidth(' ');
        // Screen y grows downward, so an anchor at or above the other end puts the text above the
        // line (baseline raised by descent plus distance), otherwise below it (baseline lowered by
        // ascent plus distance).
        int yOffset = y1 <= y2 ? -fm.getDescent() - distanceFromLine : fm.getAscent() +
                distanceFromLine;
        // Text starts one space right of the anchor when the other end is to its right, else ends
        // one space left of it; e.g. x1=200, x2=100, width 30, space 4 gives xPos 166.
        int xPos = x1 < x2 ? x1 + hGap : x1 - textWidth - hGap;
        if (isXor) {
            // The XOR painter takes the top of the text rather than the baseline, hence the ascent
            // is subtracted.
            TextPainter.drawTextXor(g, text, xPos, y1 + yOffset - fm.getAscent(), component, xorColor);
        }
        else {
            g.drawString(text, xPos, y1 + yOffset);
        }
    }

    public final VerticalScaleOrnament getVerticalScaleOrnament() {
        return null;
    }

    public final DataViewLine[] getLinesAt(ConstDateTime dateTime) {
        if (dataViewLinesProvider != null) return dataViewLinesProvider.getDataViewLines(dateTime);
        else return emptyLines;
    }

    @Override
    public final int getZOrderPreference() {
        return 1;
    }

    public final void setWidth(int value) {
        // The range check runs only when Debug parameter checks are on; otherwise any int is
        // stored.
        if (Debug.parametersChecked) Debug.requireTrue(value > 0 && value <= 10);
        // Setting the same width again does not refresh the layer or fire an event.
        if (width != value) {
            int oldWidth = width;
            width = value;
            refreshLayer();
            firePropertyChange("width", oldWidth, width);
        }
    }
    public final int getWidth() {
        return width;
    }

    public final void setDataViewLinesProvider(DataViewLinesProvider provider) {
        dataViewLinesProvider = provider;
    }

    public final DataViewLinesProvider getDataViewLinesProvider() {
        return dataViewLinesProvider;
    }

    public final double getLineValueAt(ConstDateTime dateTime) {
        // Works from the holder filled by the latest draw or hit test, not from a fresh
        // computation.
        if (!data.isEnable()) return Double.NaN;
        Layer layer = getLayer();
        int x1 = data.getX1();
        int y1 = data.getY1();
        int x2 = data.getX2();
        int y2 = data.getY2();
        // A vertical line has no single value at a date, and this also keeps the division below
        // from dividing by zero.
        if (x1 == x2) return Double.NaN;
        int leftX = x1 < x2 ? x1 : x2;
        int leftY = x1 < x2 ? y1 : y2;
        int rightX = x1 > x2 ? x1 : x2;
        int rightY = x1 > x2 ? y1 : y2;
        int x = layer.dateToX(dateTime);
        int baw = layer.getTimeScale().getAverageBarWidth();
        // extend1 belongs to point 1, so the flags swap when point 1 is the right-hand end.
        boolean extendLeft = x1 <= x2 ? data.getExtend1() : data.getExtend2();
        boolean extendRight = x1 <= x2 ? data.getExtend2() : data.getExtend1();
        // The left end gets one average bar width of slack and the right end none; with leftX 100
        // and baw 8, x 93 passes and x 91 returns NaN.
        if (leftX > x + baw && !extendLeft || x > rightX && !extendRight) return Double.NaN;
        // interpolate the line's y at x and convert it to a value
        return layer.getValueAtY(leftY + (rightY - leftY) * (x - leftX) / (rightX - leftX));
    }
}
