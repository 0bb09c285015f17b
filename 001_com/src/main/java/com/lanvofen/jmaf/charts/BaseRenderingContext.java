/*
 * Holds a Graphics, a size and two print flags, and hands them to painters such as
 * AggregationInfo.
 */
package com.lanvofen.jmaf.charts;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public final class BaseRenderingContext implements RenderingContext {

    private Graphics graphics;
    private Dimension size;
    private boolean printing;
    private boolean printerFriendly;

    public BaseRenderingContext(Graphics graphics, Dimension size, boolean printing, boolean printerFriendly) {
        this.graphics = graphics;
        this.size = size;
        this.printing = printing;
        this.printerFriendly = printerFriendly;
    }

    /**
     * This three-argument form always sets printing to true, so it is only for print output.
     * Screen painters call the four-argument form with false.
     */
    public BaseRenderingContext(Graphics graphics, Dimension size, boolean printerFriendly) {
        this(graphics, size, true, printerFriendly);
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    /**
     * The metrics come from the held Graphics, so they match the device being drawn on.
     */
    public final FontMetrics getFontMetrics2(Font f) {
        return graphics.getFontMetrics(f);
    }

    public final Dimension getSize() {
        return size;
    }

    public final boolean isPrinting() {
        return printing;
    }

    public final boolean isPrinterFriendly() {
        return printerFriendly;
    }
}
