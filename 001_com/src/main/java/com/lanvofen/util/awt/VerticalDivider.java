package com.lanvofen.util.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.SystemColor;

/**
 * A mechanism to draw a thin vertical divider.
 */
public final class VerticalDivider extends Component {

    @Override
    public final void paint(final Graphics g) {
        // Draws at the component's left edge over its full height.
        drawDivider(g, 0, 0, getSize().height);
    }

    /**
     * Draws the divider from the top (y is not used).
     */
    public static void drawDivider(final Graphics g, final int x, final int y, final int height) {
        // A shadow line beside a highlight line gives a two-pixel etched divider; y is ignored and
        // drawing starts at 0.
        final Color oldColor = g.getColor();
        g.setColor(SystemColor.controlShadow);
        g.drawLine(x, 0, x, 0 + height);
        g.setColor(SystemColor.controlHighlight);
        g.drawLine(x + 1, 0, x + 1, height + 0);
        g.setColor(oldColor);
    }
}
