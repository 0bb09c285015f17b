/*
 * Paints a panel with the standard panel painting when either color is missing or both are equal.
 * Otherwise it paints a gradient from fromColor to toColor through GuiUtil.fillGradient, which
 * also receives the two corner sizes. The colors are public fields, so changes show on the next
 * paint.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.PanelUI;

/** <p>Panel UI that paints a gradient fill between two colors.</p>
 */
public class GradientPanelUI extends PanelUI {

    public Color fromColor;

    public Color toColor;

    private int cornerWidth;

    private int cornerHeight;

    public GradientPanelUI(Color fromColor, Color toColor, int width, int height) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.cornerWidth = width;
        this.cornerHeight = height;
    }

    public void paint( Graphics g, JComponent c ) {

        if ((fromColor == null) || (toColor == null) || (fromColor.equals(toColor))) {
            super.paint(g, c);
        }
        else {
            GuiUtil.fillGradient((Graphics2D) g, c, fromColor, toColor, cornerWidth, cornerHeight);
        }
    }

    public Color getFromColor() {
        return fromColor;
    }

    public Color getToColor() {
        return toColor;
    }

}
