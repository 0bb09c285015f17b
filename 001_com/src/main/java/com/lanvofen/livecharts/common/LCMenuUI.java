/*
 * Gives submenus a UI that paints and sizes them through MenuLook, as LCMenuItemUI does for plain
 * items.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.MenuLook;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuUI;

/**
 * Custom <code>BasicMenuUI</code> implementation for an internal popup menu.
 */
public class LCMenuUI extends BasicMenuUI {

  /**
   * Factory in the Swing UI convention; every call returns a new instance.
   */
  public static ComponentUI createUI(JComponent c) {
    return new LCMenuUI();
  }


  /**
   * Same helper as LCMenuItemUI, but with the flag true, so submenus and items share size and
   * colors.
   */
  public void paint(Graphics g, JComponent c) {
    MenuLook.paintMenuItem(g, menuItem, true);
  }

  public Dimension getPreferredSize(JComponent c) {
    // The size takes no flag: menus and items both go through getMenuItemPreferredSize.
    return MenuLook.getMenuItemPreferredSize(menuItem);
  }

}
