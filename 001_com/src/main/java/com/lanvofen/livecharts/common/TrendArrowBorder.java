/*
 * A Border that reserves 11 pixels on the right and 2 on the left and draws a colored up or down
 * arrow image in the right margin, centered vertically. Only the five shared instances exist: up,
 * down and flat arrows for screen, and black up and down arrows for printing. A direction of 0
 * draws nothing.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public final class TrendArrowBorder implements Border {
  public static final Border upArrowBorder = new TrendArrowBorder(1, new Color(0x00, 0xc0, 0x00));

  public static final Border downArrowBorder = new TrendArrowBorder(-1, Color.red);

  public static final Border flatArrowBorder = new TrendArrowBorder(0, Color.black);

  public static final Border upPrintBorder = new TrendArrowBorder(1, PrintUtils.black);

  public static final Border downPrintBorder = new TrendArrowBorder(-1, PrintUtils.black);

  private int direction = 0;

  private Color color = null;

  /**
   * Private, so only the static constants can be used. Direction is 1 for up, -1 for down and 0
   * for flat.
   */
  private TrendArrowBorder(int direction, Color color) {
    super();
    this.direction = direction;
    this.color = color;
  }

  public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    // Uses the component's full size rather than the x, y, width and height passed in. For an 80
    // by 20 cell the image is drawn at (70, 6).
    int y1 = c.getHeight() / 2;
    int width1 = c.getWidth();
    if (this.direction == 1) {
      g.drawImage(ResourceManager.upArrowColoredImage.getImage(color), width1 - 10, y1 - 4, null);
    } else if (this.direction == -1) {
      g.drawImage(ResourceManager.downArrowColoredImage.getImage(color), width1 - 10, y1 - 4, null);
    }
  }

  public final Insets getBorderInsets(Component c) {
    return new Insets(0, 2, 0, 11);
  }

  public final boolean isBorderOpaque() {
    return false;
  }
}
