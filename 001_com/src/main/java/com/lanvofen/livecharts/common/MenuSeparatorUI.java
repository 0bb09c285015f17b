/*
 * Paints menu separators as a shadow line above a highlight line in LCProperties colors, ignoring
 * the component's own colors.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * Menu separator look
 */
public class MenuSeparatorUI extends BasicSeparatorUI {

  public void paint(Graphics g, JComponent c) {
    int w = c.getWidth();
    int h = c.getHeight();
    // Two one-pixel lines at the vertical middle, shadow above highlight, inset one pixel at each
    // side.
    int midY = h / 2;

    LCProperties properties = LCProperties.getInstance();
    g.setColor(properties.getColor("MENU_SEP_SHADOW"));
    // Example: height 4 gives midY 2, so the lines fall on rows 1 and 2; width 100 makes them run
    // from x 1 to 98.
    g.drawLine(1, midY - 1, w - 2, midY - 1);
    g.setColor(properties.getColor("MENU_SEP_HIGHLIGHT"));
    g.drawLine(1, midY, w - 2, midY);
  }
}
