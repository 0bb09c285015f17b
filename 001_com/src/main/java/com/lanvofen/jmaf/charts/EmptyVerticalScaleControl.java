/*
 * Draws the blank strip that stands in for a vertical scale: first the chart space's background,
 * then, for an indexed control, a separator on one edge. The strip is painted the same way on
 * screen (paint) and through an external context (render). Both go through drawSeparator, which
 * wraps the target context in an EmptyVerticalScaleRenderingContext for size. Errors from the
 * background painter are swallowed so that the separator is still drawn.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.util.Debug;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.VerticalDivider;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;

public final class EmptyVerticalScaleControl extends ChameleonPanel implements RenderingContext {
    /**
     * Its parity chooses the edge that gets the separator; it is -1 for an unindexed control,
     * which never draws one.
     */
    private int index;
    private Color separatorColor = Color.black;
    private SeparatorEnum separator = SeparatorEnum.COMMA;
    private boolean unindexed;
    private ChartSpace chartSpace;

    public EmptyVerticalScaleControl(int index, ChartSpace chartSpace) {
        super();
        this.index = index;
        this.chartSpace = chartSpace;
        unindexed = false;
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    public EmptyVerticalScaleControl(ChartSpace chartSpace) {
        super();
        index = -1;
        this.chartSpace = chartSpace;
        unindexed = true;
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    public final void setSeparatorColor(Color separatorColor) {
        this.separatorColor = separatorColor;
        // A colour change is visible at once, while setSeparator below takes effect only at the
        // next paint or render.
        repaint2();
    }

    public final Color getSeparatorColor() {
        return separatorColor;
    }

    public final void setSeparator(SeparatorEnum separator) {
        this.separator = separator;
    }

    public final SeparatorEnum getSeparator() {
        return separator;
    }

    /**
     * paint() passes this control as its own rendering context, so on-screen painting is never
     * treated as printing.
     */
    public final boolean isPrinting() {
        return false;
    }

    public final boolean isPrinterFriendly() {
        return false;
    }

    @Override
    public final void paint(Graphics g) {
        drawSeparator(g, new EmptyVerticalScaleRenderingContext(this, this));
    }

    public final void render(RenderingContext rc) {
        EmptyVerticalScaleRenderingContext vsrc= new EmptyVerticalScaleRenderingContext(this, rc);
        drawSeparator(rc.getGraphics(), vsrc);
    }

    private void drawSeparator(Graphics g, EmptyVerticalScaleRenderingContext vsrc) {
        try {
            // The background gets the caller's context, so printer-friendly settings reach the
            // painter during render.
            chartSpace.getBackgroundPainter().paint(g, getRealPanel(), chartSpace, vsrc.getRenderingContext());
        }
        catch(Exception e){
            // Background painting errors are only logged in debug mode
            if (Debug.assertsEnabled) {
                Debug.logUnwrapped(e);
            }
        }
        // An unindexed control shows only the background.
        if (unindexed) {
            return;
        }
        Dimension sz = vsrc.getSize();
        g.setColor(getForeground());
        // Example: index 3 is odd and draws at x = width - 1, the last pixel column; index 2 is
        // even and draws at x = 0.
        boolean odd = (index % 2) == 0 ? false: true;

        // Only COMMA and SEMICOLON draw a separator; any other value leaves just the background.
        if (separator == SeparatorEnum.COMMA) {
            if (odd) {
                g.setColor(separatorColor);
                g.drawLine(sz.width - 1, 0, sz.width - 1, sz.height);
                g.setColor(getForeground());
            } else {
                g.setColor(separatorColor);
                g.drawLine(0, 0, 0, sz.height);
                g.setColor(getForeground());
            }
        } else if (separator == SeparatorEnum.SEMICOLON) {
            if (odd) {
                g.setColor(separatorColor);
                VerticalDivider.drawDivider(g, sz.width - 1, 0, sz.height);
                g.setColor(getForeground());
            } else {
                g.setColor(separatorColor);
                VerticalDivider.drawDivider(g, 0, 0, sz.height);
                g.setColor(getForeground());
            }
        }
    }
}
