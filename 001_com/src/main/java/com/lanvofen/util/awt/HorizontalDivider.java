/*
 * Paints a two-row 3D divider across a component's width in system shadow and highlight colors.
 */
package com.lanvofen.util.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.SystemColor;

/**
 * A small horizontal divider with 3D effect
 *
 */
public final class HorizontalDivider extends Component {

  @Override
  public final void paint(Graphics g) {    
    drawDivider(g, 0, 0, getSize().width);
  }
  
  /**
   * Draws the shadow row on top and the highlight row one pixel below, then restores the caller's
   * color.
   */
  public static void drawDivider(Graphics g, int left, int top, int width) {
    Color origColor = g.getColor();
    
    g.setColor( SystemColor.controlShadow );
    g.drawLine( left, top, width+left, top );
    
    g.setColor( SystemColor.controlHighlight );
    g.drawLine( left, top+1, width+left, top+1 );
    
    g.setColor(origColor);
  }
}
