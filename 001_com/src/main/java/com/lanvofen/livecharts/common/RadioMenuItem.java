/*
 * A radio-button menu item styled like the other popup entries: a mnemonic set up by MenuLook,
 * transparent, no painted border, the shared control font and LCMenuItemUI.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.MenuLook;
import com.lanvofen.livecharts.utils.GuiUtil;

import javax.swing.JRadioButtonMenuItem;

/**
 * Menu Radio item with regular menu look.
 */
public final class RadioMenuItem extends JRadioButtonMenuItem {

  public RadioMenuItem(String title) {
    super(title);

    MenuLook.initMnemonic(this);

    setOpaque(false);
    setBorderPainted(false);
    setFont(GuiUtil.getControlFont());
    // Same font and UI as the other popup items, so radio entries size and paint alike.
    setUI(new LCMenuItemUI());
  }
}
