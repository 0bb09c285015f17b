/*
 * Paints popup menu backgrounds as a left-to-right gradient between two colours read from the
 * properties given to it.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * <code>BasicPopupMenuUI</code> implementation
 */
public final class GradientPopupMenuUI extends BasicPopupMenuUI {
  /**
   * Given by the caller; the colours come from this object rather than from
   * LCProperties.getInstance().
   */
  private LCProperties properties;

  public GradientPopupMenuUI(LCProperties properties) {
    this.properties = properties;
  }

  /**
   * Fills the whole popup with a horizontal gradient, MENU_BG_1 at the left edge to MENU_BG_2 at
   * the right edge, without cycling.
   */
  public final void paint(Graphics g, JComponent c) {
    int w = c.getWidth();
    int h = c.getHeight();
    Graphics2D g2 = (Graphics2D) g;
    // The colours are read on every paint, so changed property values show the next time the popup
    // is drawn.
    g2.setPaint(new GradientPaint(0, 0, properties.getColor("MENU_BG_1"),
        w - 1, 0, properties.getColor("MENU_BG_2"), false));
    g2.fillRect(0, 0, w, h);
  }
}
