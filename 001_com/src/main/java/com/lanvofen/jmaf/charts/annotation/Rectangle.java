/*
 * Draws a solid annotation as an axis-aligned rectangle between its earliest and latest x and its
 * highest and lowest y, all taken from inherited helpers. hitTest and draw compute those bounds
 * the same way, so what is clicked matches what is painted. Painting varies by mode: XOR fill, a
 * gray fill with printer-friendly outline, or a translucent fill with an opaque outline and an
 * optional shadow.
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

public final class Rectangle extends SolidAnnotation {
    public Rectangle() { }
    public Rectangle(Rectangle src) { super(src); }


    @Override
    public final Object clone() { return new Rectangle(this); }

    public final String getName() { return "Rectangle"; }

    public final String getDescription() { return languageManager.getText("comp.chart.tool.rect"); }


    public final boolean hitTest(int x, int y, XCoordinateMapper xc, YCoordinateMapper yc, BarWidthSupplier2
        bwSupplier, FormatDefinition formatDefinition) {
        int minX = getEarliestX(xc, bwSupplier);
        int maxX = getLatestX(xc, bwSupplier);
        int minY = getHighestY(yc);
        int maxY = getLowestY(yc);
        // The right edge is exclusive and both y edges inclusive: with minX 10 and maxX 20, x 20
        // misses, while y equal to maxY hits.
        if (minX <= x && maxX > x && minY <= y && maxY >= y) {
            return true;
        }
        else return false;
    }

    public final void draw(Graphics g, XCoordinateMapper xc, YCoordinateMapper yc, ConstDateTime min, ConstDateTime max,
        BarWidthSupplier2 bwSupplier, FormatDefinition formatDefinition, int paintMode, Color shadowColor, Color xorColor) {
        int minX = getEarliestX(xc, bwSupplier);
        int maxX = getLatestX(xc, bwSupplier);
        int minY = getHighestY(yc);
        int maxY = getLowestY(yc);
        // Mode 4 draws only an XOR fill and returns the Graphics to paint mode at once.
        if (paintMode == 4) {
            g.setColor(getColor());
            g.setXORMode(xorColor);
            g.fillRect(minX, minY, maxX - minX + 1, maxY - minY + 1);
            g.setPaintMode();
        }
        else if (paintMode == 5) {
            g.setColor(PrintUtils.borderGray2);
            g.fillRect(minX, minY, maxX - minX + 1, maxY - minY + 1);
            g.setColor(PrintUtils.toPrinterFriendlyColor(getColor()));
            g.drawRect(minX, minY, maxX - minX + 1, maxY - minY + 1);
        }
        else {
            // All other modes require a Graphics2D: fill at 65% opacity, then an opaque outline.
            Graphics2D g2 = (Graphics2D) g;
            Composite oldComposite = g2.getComposite();
            g2.setColor(getColor());
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.65f));
            g2.fillRect(minX, minY, maxX - minX + 1, maxY - minY + 1);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
            g2.drawRect(minX, minY, maxX - minX + 1, maxY - minY + 1);
            // Modes 2 and 3 add shadow outlines one pixel inside and one pixel outside the main
            // outline, which spans minX..maxX+1.
            if (paintMode == 3 || paintMode == 2) {
                g2.setColor(shadowColor);
                g2.drawRect(minX + 1, minY + 1, maxX - minX - 1, maxY - minY - 1);
                g2.drawRect(minX - 1, minY - 1, maxX - minX + 3, maxY - minY + 3);
            }
            // Restores the caller's composite so later painting is not affected by the opacity
            // changes.
            g2.setComposite(oldComposite);
        }
    }

}
