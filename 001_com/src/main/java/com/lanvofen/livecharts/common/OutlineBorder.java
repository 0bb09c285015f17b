/*
 * Border that draws straight lines in the BORDER_COLOR setting along any chosen combination of the
 * four sides, with a configurable thickness and margin. The insets reserve margin plus thickness
 * on each enabled side and nothing on the others. The colour is looked up on every paint.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public final class OutlineBorder implements Border {

    private int margin;
    private int thickness;
    private boolean top;
    private boolean bottom;
    private boolean left;
    private boolean right;

    public OutlineBorder(boolean left, boolean top, boolean bottom, boolean right, int margin, int thickness) {
        this.left = left;
        this.top = top;
        this.bottom = bottom;
        this.right = right;
        this.margin = margin;
        this.thickness = thickness;
    }

    public OutlineBorder(boolean left, boolean top, boolean bottom, boolean right) {
        // Margin and thickness of 1 give one-pixel lines at the component edge and insets of 2 on
        // each enabled side.
        this(left, top, bottom, right, 1, 1);
    }

    public final void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        g.setColor(getBorderColor());
        // Lines start (margin - thickness) / 2 pixels in from the top-left, using integer
        // division: margin 5 and thickness 1 give 2, margin 4 gives 1. The x and y arguments are
        // ignored.
        int clickXPos = (margin - thickness) / 2;
        int clickYPos = (margin - thickness) / 2;
        int clickWidth = w - 1 - clickXPos;
        int clickHeight = h - 1 - clickYPos;

        // Each pass draws one line per enabled side and steps one pixel inward, so thickness 3
        // gives three adjacent lines.
        for (int variable_xxx = 0; variable_xxx < thickness; variable_xxx++) {
            if (top) {
                g.drawLine(clickXPos, clickYPos + variable_xxx, clickWidth, clickYPos + variable_xxx);
            }
            if (left) {
                g.drawLine(clickXPos + variable_xxx, clickYPos, clickXPos + variable_xxx, clickHeight);
            }
            if (right) {
                g.drawLine(clickWidth - variable_xxx, clickYPos, clickWidth - variable_xxx, clickHeight);
            }
            if (bottom) {
                g.drawLine(clickXPos, clickHeight - variable_xxx, clickWidth, clickHeight - variable_xxx);
            }
        }
    }

    private Color getBorderColor() {
        LCProperties settings = LCProperties.getInstance();
        return settings.getColor("BORDER_COLOR");
    }

    public final Insets getBorderInsets(Component c) {
        return new Insets(top ? margin + thickness : 0, left ? margin + thickness : 0,
                bottom ? margin + thickness : 0, right ? margin + thickness : 0);
    }

    public final boolean isBorderOpaque() {
        return false;
    }
}
