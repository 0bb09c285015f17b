/*
 * A horizontal separator for popup menus whose painting is done by MenuSeparatorUI;
 * Menu.addSeparator adds it.
 */
package com.lanvofen.livecharts.common;

import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Menu horizontal separator
 */
public final class MenuSeparator extends JSeparator {

  public MenuSeparator() {
    setOrientation(SwingConstants.HORIZONTAL);
    // Paints as two etched lines through MenuSeparatorUI.
    setUI(new MenuSeparatorUI());
  }
}
