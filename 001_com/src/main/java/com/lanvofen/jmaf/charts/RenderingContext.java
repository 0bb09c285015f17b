/*
 * Bundles what a drawing pass can query: the Graphics, font metrics for a given font, the drawing
 * size, and two printing flags.
 */
package com.lanvofen.jmaf.charts;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public interface RenderingContext {
    Graphics getGraphics();

    FontMetrics getFontMetrics2(final Font font);

    Dimension getSize();

    boolean isPrinting();

    boolean isPrinterFriendly();
}
