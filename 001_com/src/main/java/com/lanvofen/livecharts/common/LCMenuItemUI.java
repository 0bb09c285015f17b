/*
 * Gives plain menu items a UI that hands all painting and sizing to MenuLook.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.MenuLook;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * Custom <code>BasicMenuItemUI</code> implementation for the internal popup menu.
 */
public class LCMenuItemUI extends BasicMenuItemUI {

  /**
   * Factory in the Swing UI convention; every call returns a new instance, so no state is shared
   * between items.
   */
  public static ComponentUI createUI(JComponent c) {
    return new LCMenuItemUI();
  }


  /**
   * Painting and sizing go through MenuLook with the flag false; LCMenuUI
   * passes true.
   */
  public void paint(Graphics g, JComponent c) {
    MenuLook.paintMenuItem(g, menuItem, false);
  }

  public Dimension getPreferredSize(JComponent c) {
    // Sized by the same MenuLook helper as LCMenuUI, so an item row and a submenu row get their
    // measure from one place.
    return MenuLook.getMenuItemPreferredSize(menuItem);
  }
}
