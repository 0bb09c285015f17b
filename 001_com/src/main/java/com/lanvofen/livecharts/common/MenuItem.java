/*
 * A transparent, borderless menu item in the control font, painted by LCMenuItemUI, that can carry
 * a string id the caller chooses.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.MenuLook;
import com.lanvofen.livecharts.utils.GuiUtil;

import javax.swing.JMenuItem;

/**
 * Menu item.
 */
public class MenuItem extends JMenuItem {
  /**
   * Caller-assigned identifier; null until setId is called.
   */
  private String id = null;

  public MenuItem(String text) {
    super(text);

    MenuLook.initMnemonic(this);
    setupLook();
  }

  /**
   * Skips initMnemonic because the mnemonic is given explicitly.
   */
  protected MenuItem(String text, int mnemonic) {
    // The caller supplies the mnemonic, so the text is used as given.
    super(text, mnemonic);

    setupLook();
  }

  public String getId() {
    return id;
  }

  /**
   * Any string, null included, is stored as it is.
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * Shared by both constructors so both get the same font, transparency and UI.
   */
  private void setupLook() {
    setOpaque(false);
    setFont(GuiUtil.getControlFont());
    setBorderPainted(false);
    setUI(new LCMenuItemUI());
  }
}
