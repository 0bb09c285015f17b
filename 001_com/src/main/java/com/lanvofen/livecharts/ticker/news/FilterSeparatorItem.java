/*
 * Separator item that draws a small filled funnel icon, centred horizontally, into an image 9
 * pixels high with antialiasing on.
 */
package com.lanvofen.livecharts.ticker.news;

import com.lanvofen.livecharts.ticker.SeparatorItem;
import com.lanvofen.livecharts.ticker.TickerPanel;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public final class FilterSeparatorItem extends SeparatorItem {
    // Outline of a funnel-shaped filter icon
    private static final int[][] ARROW_POINTS = {{0, 0}, {8, 0}, {5, 3}, {5, 7}, {3, 7}, {3, 3}};

    public FilterSeparatorItem() {
    }

    public FilterSeparatorItem(TickerPanel panel) {
        super(panel);
    }

    @Override
    protected final void renderImage() {
        // Centres the icon in an assumed 10-pixel slot: a width of 20 gives x = 5, so the points
        // span x 5 to 13. Every point also moves down one pixel, which keeps y between 1 and 8
        // inside the 9-row image.
        int x = (getWidth() - 10) / 2;
        Polygon arrow = new Polygon();
        for (int i = 0; i < ARROW_POINTS.length; i++) {
            arrow.addPoint(ARROW_POINTS[i][0] + x, ARROW_POINTS[i][1] + 1);
        }

        image = new BufferedImage(width, 9, BufferedImage.TYPE_INT_ARGB);

        Graphics2D graphics2D = (Graphics2D) image.getGraphics();
        graphics2D.setColor(getColor());
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.fillPolygon(arrow);
    }
}
