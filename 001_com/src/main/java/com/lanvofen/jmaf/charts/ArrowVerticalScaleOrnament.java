package com.lanvofen.jmaf.charts;

import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;

/**
 * Draws arrow ornament near axis. Must belong to a visual object. This is because its value and
 * color are pegged to the visual object.
 */
public final class ArrowVerticalScaleOrnament implements VerticalScaleOrnament {

    private Color color;
    private Color outlineColor;
    private VisualObject visualObject;
    private double value;
    private boolean filled = true;

    /**
     * Creates an arrow ornament.
     * @param visualObject the arrow's context. Never null.
     * @param value the value at which we anchor the arrow.
     * @param filled whether the arrow head is filled.
     * @param color the color of the arrow.
     * @param outlineColor the color of the arrow's outline.
     */
    public ArrowVerticalScaleOrnament(VisualObject visualObject, double value, boolean filled, Color color, Color outlineColor) {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(visualObject != null);
            Debug.assertTrue(color != null);
            Debug.assertTrue(outlineColor != null);
        }

        this.visualObject = visualObject;
        this.value = value;
        this.color = color;
        this.outlineColor = outlineColor;
        this.filled = filled;
    }

    /**
     * Leaves every field at its default: visualObject and both colors null, value 0.0, filled
     * true.
     */
    public ArrowVerticalScaleOrnament() {
        super();
    }

    public final int measureWidth(Graphics gc, TimeScaleRenderingContext ortc, XCoordinateMapper xaxis, YCoordinateMapper yaxis) {
        // The arrow claims no width of its own when the scale is laid out.
        return 0;
    }

    public final void draw(Graphics gc, TimeScaleRenderingContext rc, XCoordinateMapper xMapper, YCoordinateMapper yMapper, int width, int height) {
        // We must be anchored on a visual object.

        double myValue = value;

        // A NaN value draws nothing.
        if (Double.isNaN(myValue)) {
            return;
        }

        // Find out which layer we are on.

        Layer layer = visualObject.getOwner().getLayer();

        // On a relative strength layer, y is mapped against the reference value resolved for this
        // visual object at the current time.
        if (layer.isRelativeStrength() && visualObject instanceof RelativeStrengthable) {
            // Relative strength
            RelativeStrengthable relativeStrengthable = (RelativeStrengthable) visualObject;
            double relativeStrengthReference = layer.resolveRelativeStrength(layer.getTimeScale().firstVisibleTimeIn(rc, xMapper), relativeStrengthable);

            yMapper = new RelativeStrengthYCoordinateMapperWrapper(yMapper, relativeStrengthReference);
        }

        int y = yMapper.mapToY(value);

        Graphics2D g2d = (Graphics2D)gc;

        // The tip is at x=2 and the base at x=8, spanning y-2 to y+2. The arrow points toward low
        // x, which is the axis side before any flip.
        Point pt1 = new Point(2, y);
        Point pt2 = new Point(8, y - 2);
        Point pt3 = new Point(8, y + 2);

        Polygon outline = new Polygon();
        // This backing outline pads the triangle by 1 to 2 pixels. For example, y=100 gives
        // (2,99), (7,97), (10,97), (10,104), (7,104), (2,101).
        outline.addPoint(pt1.x, pt1.y - 1);
        outline.addPoint(pt2.x - 1, pt2.y - 1);
        outline.addPoint(pt2.x + 2, pt2.y - 1);
        outline.addPoint(pt2.x + 2, pt3.y + 2);
        outline.addPoint(pt3.x - 1, pt3.y + 2);
        outline.addPoint(pt1.x, pt1.y + 1);

        // Check to see if we need to do an inverted drawing
        boolean isRight =
                visualObject.getOwner().getLayer().getVerticalScale().getPlacement() == 0;

        // Placement 0 is the right-hand scale. Otherwise x becomes width-1-x, so the tip at x=2
        // lands at width-3.
        if (!isRight) {
            // Invert left/right by negating the x coordinates by the width.
            g2d.translate(width - 1, 0);
            g2d.scale(-1, 1);
        }

        Color paintColor = (rc.isPrinting() && rc.isPrinterFriendly()) ? PrintUtils.toPrinterFriendlyColor(color) : color;

        // When printing in printer-friendly mode, the backing is white and the arrow color is
        // converted.
        g2d.setColor(rc.isPrinting() && rc.isPrinterFriendly() ? PrintUtils.white : outlineColor);
        g2d.fillPolygon(outline);
        // Turned on only after the backing fill, so the outline is filled without this hint
        // change.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (filled) {
            // Now fill the arrow head.
            g2d.setColor(paintColor);
            int[] xPoints = {pt1.x, pt2.x, pt3.x};
            int[] yPoints = {pt1.y, pt2.y, pt3.y};
            int nPoints = 3;
            g2d.fillPolygon(xPoints, yPoints, nPoints);
        }

        // Now outline the arrow head.
        g2d.setColor(paintColor);
        g2d.drawLine(pt3.x, pt3.y, pt2.x, pt2.y);
        // The upper edge is brightened and the lower edge darkened by 50, which gives the head a
        // bevelled look.
        g2d.setColor(GuiUtil.brighten(paintColor, 50));
        g2d.drawLine(pt1.x, pt1.y, pt2.x, pt2.y);
        g2d.setColor(GuiUtil.darken(paintColor, 50));
        g2d.drawLine(pt1.x, pt1.y, pt3.x, pt3.y);

        if (!isRight) {
            // Restore backwards flip.
            g2d.scale(-1, 1);
            // Undoes the flip in reverse order, first the scale and then the translate, so the
            // transform matches what it was on entry.
            g2d.translate(1 - width, 0);
        }
    }
}
