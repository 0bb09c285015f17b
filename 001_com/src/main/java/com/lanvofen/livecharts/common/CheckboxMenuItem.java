/*
 * Builds a check box menu item that uses the shared menu mnemonic setup, the control font and the
 * same item UI as the other menu items.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.MenuLook;
import com.lanvofen.livecharts.utils.GuiUtil;

import javax.swing.JCheckBoxMenuItem;

/**
 * Menu CheckBox item.
 */
public final class CheckboxMenuItem extends JCheckBoxMenuItem {

  public CheckboxMenuItem(String text, boolean state) {
    super(text, state);

    MenuLook.initMnemonic(this);

    // Not opaque and with no painted border, so the popup behind it shows through and only the
    // item UI draws it.
    setOpaque(false);
    setBorderPainted(false);
    setFont(GuiUtil.getControlFont());
    // Uses the shared item UI so painting and size match the plain and radio menu items.
    setUI(new LCMenuItemUI());
  }
}
