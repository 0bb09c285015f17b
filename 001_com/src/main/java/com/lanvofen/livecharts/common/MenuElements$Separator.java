package com.lanvofen.livecharts.common;

import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Menu horizontal separator
 */
public final class MenuElements$Separator extends JSeparator {

  public MenuElements$Separator() {
    setOrientation(SwingConstants.HORIZONTAL);
    // Paints as two etched lines through MenuSeparatorUI.
    setUI(new MenuSeparatorUI());
  }
}
