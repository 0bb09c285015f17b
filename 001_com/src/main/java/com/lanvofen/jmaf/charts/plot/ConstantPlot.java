/*
 * Draws one horizontal line at a fixed value across the chart panel. For range finding it reports
 * only that value, or its percent change from a starting value, so the vertical scale includes the
 * line. draw builds its stroke from an explicit stroke if one is set, and otherwise from the line
 * type's dash pattern and the size height. Modes 2 and 3 add a wider highlight underneath, and
 * mode 4 draws in XOR. The setters for value, line type, size and visibility call refreshLayer,
 * and the value and line-type setters also fire property changes.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.VerticalScaleOrnament;
import com.lanvofen.jmaf.charts.VisualObjectWithStandardProperties;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Draws a simple horizontal line.
 */
public class ConstantPlot extends VisualObjectWithStandardProperties implements Plot {

    /**
     * Used by draw to reach the layer group, whose panel width sets the line length; it must be
     * non-null, because draw calls getLayer on it without a check.
     */
    private LayerObject owner;
    private double value;
    private LineType lineType;
    /**
     * Width 4000 is the fallback line length when no layer or layer group is found, and height is
     * the base stroke width in pixels.
     */
    private Dimension size = new Dimension(4000, 1);
    /**
     * A single shared empty array, so getControlPoints never allocates and never returns null.
     */
    private static final ConstControlPoint[] noControlPoints = new ConstControlPoint[0];
    private boolean visible = true;
    /**
     * When non-null, this replaces the stroke built from lineType and size, and selection then no
     * longer widens the line.
     */
    private BasicStroke stroke = null;

    public ConstantPlot(LayerObject owner, double value0, Color color) {
        this(owner, value0, color, LineType.SOLID);
    }

    public ConstantPlot(LayerObject owner, double value0, Color color, LineType lineType0) {
        // Checks run only when Debug.parametersChecked is set; otherwise a null owner or a NaN
        // value passes through and fails later in draw or range finding.
        if (Debug.parametersChecked) {
            Debug.requireTrue(owner != null);
            boolean b = !Double.isNaN(value0);
            Debug.requireTrue(b);
            Debug.requireTrue(color != null);
            Debug.requireTrue(lineType0 != null);
        }

        this.owner = owner;
        value = value0;
        lineType = lineType0;

        setColor(color);
    }

    public ChartDataSource getDataSource() {
        return null;
    }

    public LayerObject getOwner() {
        return owner;
    }

    /**
     * Start and end are ignored because the value is the same at every time; pushing it as both
     * max and min makes the range include it.
     */
    public final void updateMinMax(MinMaxFinder it, DateTime start, DateTime end) {
        it.updateMax(value);
        it.updateMin(value);
    }

    public final void updateMinMax(MinMaxFinder it, DateTime start, DateTime end, double startingValue) {
        it.updateMax(percentChange(value, startingValue));
        it.updateMin(percentChange(value, startingValue));
    }

    /**
     * With value 110 and startingValue 100 this gives 100 * (1.1 - 1) = 10; a NaN startingValue
     * returns the raw value, and a zero startingValue gives an infinite or NaN result.
     */
    private static double percentChange(double value, double startingValue) {
        if (Double.isNaN(startingValue)) {
            return value;
        }
        else {
            return 100.0 * (value / startingValue - 1);
        }
    }

    public final double getValueAt(ConstDateTime time) {
        return Double.NaN;
    }

    public void draw(Graphics g, final XCoordinateMapper xCoor, final YCoordinateMapper yCoor,
                     ConstDateTime start, ConstDateTime end, BarWidthSupplier2 supplier,
                     FormatDefinition format, int mode, Color color, Color xorColor) {
        if (!visible) {
            return;
        }

        final Graphics2D g2 = (Graphics2D)g;

        // Modes 2 and 3 draw a highlight, and mode 3 also widens the main line by 2 pixels.
        boolean doHighlight = (mode == 2 || mode == 3);
        boolean doSelect = (mode == 3);
        if (mode == 4) {
            g.setXORMode(xorColor);
        }

        // the line spans the panel width when the layer group is known
        int w = size.width;

        Layer layer;
        LayerGroup group;
        // Both links must exist before the panel width is used; otherwise the line stays 4000
        // pixels long.
        if ((layer = owner.getLayer()) != null && (group = layer.getLayerGroup()) != null) {
            w = group.getRealPanel().getWidth();
        }
        int y = yCoor.valueToY(value);

        // The highlight is drawn first in the caller's color at height + 4 (5 pixels for the
        // default height 1), so the main line painted over it leaves a 2-pixel border on each
        // side.
        if (doHighlight) {
            Stroke oldStroke = g2.getStroke();
            g2.setStroke(new BasicStroke(size.height+4));
            g2.setColor(color);
            g2.drawLine(0, y, w, y);
            g2.setStroke(oldStroke);
        }

        Stroke oldStroke = g2.getStroke();
        BasicStroke newStroke;
        // An explicit stroke wins over the line type, and the selection widening is skipped.
        if ((newStroke = getStroke()) == null) {
            // With the default height 1 the width is 1, or 3 when selected.
            float width = (doSelect ? (size.height+2) : size.height);
            if (lineType == LineType.DASHED) {
                // The dash array alternates on and off lengths scaled by the width, so width 1
                // gives 3 pixels drawn and 2 skipped.
                newStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {3*width, 2*width}, 0.0f);
            }
            else if (lineType == LineType.DOTTED) {
                // Dots are one width long with gaps of two widths.
                newStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {width, 2*width}, 0.0f);
            }
            else if (lineType == LineType.DASH_DOT_DASH) {
                // One dash, gap, dot, gap cycle: 3w, 2w, w, 2w.
                newStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {3*width, 2*width, width, 2*width}, 0.0f);
            }
            else if (lineType == LineType.DOT_DOT_DASH) {
                // Two dots followed by a dash, each separated by a 2w gap.
                newStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {width, 2*width, width, 2*width, 3*width, 2*width}, 0.0f);
            }
            else {
                newStroke = new BasicStroke(width);
            }
        }

        g2.setStroke(newStroke);
        // The main line uses the plot's own color, not the color parameter, which only colors the
        // highlight; mode 5 passes it through PrintUtils.
        g2.setColor(mode == 5 ? PrintUtils.toPrinterFriendlyColor(getColor()) : getColor());
        g2.drawLine(0, y, w, y);
        // Restores the caller's stroke so later drawing on the same Graphics is unaffected.
        g2.setStroke(oldStroke);

        // Undoes the XOR mode set at the start for mode 4.
        if (mode == 4) {
            g.setPaintMode();
        }
    }

    /**
     * The new height changes the stroke width on the next draw; no property change is fired.
     */
    public void setSize(Dimension size) {
        if (Debug.parametersChecked)
            Debug.requireTrue(size != null);

        this.size = size;
        refreshLayer();
    }

    public Dimension getSize() {
        return size;
    }

    /**
     * x is ignored: a hit is any y strictly within 4 pixels of the line, so a line at y 100 is hit
     * for y 97 to 103.
     */
    public final boolean hitTest(int x, int y,
                                 XCoordinateMapper xCoor, YCoordinateMapper yCoor, BarWidthSupplier2 barWidthSupplier,
                                 FormatDefinition format) {
        int hotSpot = 4;
        int constantPlotHotSpotY = yCoor.valueToY(value);

        // simplfied hit test for constant plot
        return (constantPlotHotSpotY - hotSpot < y && y < constantPlotHotSpotY + hotSpot);
    }

    public VerticalScaleOrnament getVerticalScaleOrnament() {
        return null;
    }

    public final DataViewLine[] getLinesAt(ConstDateTime time) {
        return null;
    }

    public ConstControlPoint[] getControlPoints() {
        return noControlPoints;
    }

    public final void dispose() {
    }

    /**
     * The early return skips events for equal values; because NaN never equals itself, setting NaN
     * always fires.
     */
    public void setValue(double value) {
        if (this.value == value) {
            return;
        }

        double oldValue = this.value;
        this.value = value;
        firePropertyChange("value", oldValue, this.value);
        refreshLayer();
    }

    public double getValue() {
        return value;
    }

    /**
     * Compares by reference, then fires "lineType" and refreshes.
     */
    public void setLineType(LineType t) {
        if (lineType == t) {
            return;
        }

        LineType oldType = lineType;
        lineType = t;
        firePropertyChange("lineType", oldType, lineType);
        refreshLayer();
    }

    public LineType getLineType() {
        return lineType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVisible(boolean v) {
        // Refreshes only when the flag actually changes.
        if (visible != v) {
            visible = v;
            refreshLayer();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Matching another ConstantPlot also copies its color and line type into this one, but not its
     * value; any other plot leaves this one unchanged.
     */
    public boolean matches(Plot p) {
        if (p instanceof ConstantPlot) {
            ConstantPlot cp = (ConstantPlot) p;
            setColor(cp.getColor());
            setLineType(cp.getLineType());

            return true;
        }
        else {
            return false;
        }
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    /**
     * Fires no event and does not refresh; the stroke takes effect on the next draw.
     */
    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

}
