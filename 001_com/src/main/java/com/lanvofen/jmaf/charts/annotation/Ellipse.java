/*
 * Fills and outlines an ellipse in the bounding box of the annotation's two points, and tests
 * clicks against the same box. Both hitTest and draw get the box from getEarliestX, getLatestX,
 * getHighestY and getLowestY, so the minimum values are the left and top pixel edges.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * A filled ellipse inscribed in the box spanning the two points' times and values.
 */
public final class Ellipse extends SolidAnnotation {
    public Ellipse() { }
    public Ellipse(Ellipse src) { super(src); }


    @Override
    public final Object clone() { return new Ellipse(this); }

    public final String getName() { return "Ellipse"; }

    public final String getDescription() { return languageManager.getText("comp.chart.tool.ell"); }


    /**
     * A hit lies inside the ellipse: ((x - cx) / rx)^2 + ((y - cy) / ry)^2 <= 1. A box without
     * width or height is hit only on its line.
     */
    public final boolean hitTest(int x, int y, XCoordinateMapper xc, YCoordinateMapper yc, BarWidthSupplier2
        bwSupplier, FormatDefinition formatDefinition) {
        int minX = getEarliestX(xc, bwSupplier);
        int maxX = getLatestX(xc, bwSupplier);
        int minY = getHighestY(yc);
        int maxY = getLowestY(yc);
        // Half the box size: for minX 10 and maxX 30, rx is 10 and the centre x is 20.
        double rx = (maxX - minX) / 2.0;
        double ry = (maxY - minY) / 2.0;
        // A flat box would divide by zero below, so it falls back to a plain box test.
        if (rx <= 0 || ry <= 0) {
            return minX <= x && x <= maxX && minY <= y && y <= maxY;
        }
        double dx = (x - (minX + rx)) / rx;
        double dy = (y - (minY + ry)) / ry;
        // Continuing the example, x 25 gives dx 0.5; with dy 0.5 the sum 0.5 is a hit, while dy
        // 0.9 gives 1.06, a miss.
        return dx * dx + dy * dy <= 1.0;
    }

    /**
     * Paint modes as for Rectangle: 4 is XOR without outline, 5 is printing, 2 and 3 add a shadow
     * outline.
     */
    public final void draw(Graphics g, XCoordinateMapper xc, YCoordinateMapper yc, ConstDateTime min, ConstDateTime max,
        BarWidthSupplier2 bwSupplier, FormatDefinition formatDefinition, int paintMode, Color shadowColor, Color xorColor) {
        int minX = getEarliestX(xc, bwSupplier);
        int maxX = getLatestX(xc, bwSupplier);
        int minY = getHighestY(yc);
        int maxY = getLowestY(yc);
        if (paintMode == 4) {
            g.setColor(getColor());
            g.setXORMode(xorColor);
            // The +1 makes the oval cover both edge pixels, and setPaintMode afterwards keeps XOR
            // from affecting later drawing.
            g.fillOval(minX, minY, maxX - minX + 1, maxY - minY + 1);
            g.setPaintMode();
        }
        else if (paintMode == 5) {
            // Printing uses a gray fill and an outline in the printer-friendly form of the colour.
            g.setColor(PrintUtils.borderGray2);
            g.fillOval(minX, minY, maxX - minX + 1, maxY - minY + 1);
            g.setColor(PrintUtils.toPrinterFriendlyColor(getColor()));
            g.drawOval(minX, minY, maxX - minX + 1, maxY - minY + 1);
        }
        else {
            Graphics2D g2 = (Graphics2D) g;
            Composite oldComposite = g2.getComposite();
            g2.setColor(getColor());
            // The fill is drawn at 65% opacity, then full opacity is restored for the outline, so
            // the outline stays solid over the fill.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.65f));
            g2.fillOval(minX, minY, maxX - minX + 1, maxY - minY + 1);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
            g2.drawOval(minX, minY, maxX - minX + 1, maxY - minY + 1);
            if (paintMode == 3 || paintMode == 2) {
                g2.setColor(shadowColor);
                // Shadow rings are drawn one pixel inside and one pixel outside the outline.
                g2.drawOval(minX + 1, minY + 1, maxX - minX - 1, maxY - minY - 1);
                g2.drawOval(minX - 1, minY - 1, maxX - minX + 3, maxY - minY + 3);
            }
            // Restores the caller's composite so later drawing is not translucent.
            g2.setComposite(oldComposite);
        }
    }

}
