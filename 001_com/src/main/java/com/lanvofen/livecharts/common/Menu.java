/*
 * Builds a menu-bar entry that takes its colors and font from LCProperties and paints itself: it
 * fills the entry and centers the text, underlining the mnemonic letter. Its popup is styled
 * through MenuLook.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.MenuLook;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.plaf.basic.BasicMenuUI;

/**
 * Menu
 */
public class Menu extends JMenu {

  /**
   * Constructor - set font, mnemonic
   */
  public Menu(String title) {
    super(title);

    MenuLook.initMnemonic(this);

    // Menu-bar entries are opaque and use MENUBAR_FONT, unlike popup items, which use the control
    // font.
    LCProperties properties = LCProperties.getInstance();
    setOpaque(true);
    setBorderPainted(false);

    // Kept in a final local because the painter below measures text with this font, not with the
    // component's current font.
    final Font font = properties.getFont("MENUBAR_FONT");
    setFont(font);

    // Replaces the whole menu painting. An entry is highlighted when armed, or, for a JMenu, when
    // selected; the text is centered both ways.
    setUI(new BasicMenuUI() {
      public void paint(Graphics g, JComponent c) {
        // menubar look
        Graphics2D g2 = (Graphics2D) g;
        GuiUtil.setActiveTextAntialiasing(g2);
        LCProperties properties = LCProperties.getInstance();
        // menuItem is the component this UI was installed on, which here is this Menu.
        int w = menuItem.getWidth();
        int h = menuItem.getHeight();
        int midY = h / 2;

        ButtonModel model = menuItem.getModel();
        boolean bHighlight = model.isArmed();

        if (!bHighlight && menuItem instanceof JMenu)
          bHighlight = model.isSelected();

        // The whole entry is filled, so none of the default background shows through.
        g2.setColor(properties.getColor(bHighlight ? "MENUBAR_SELECTION_BACKGROUND" : "MENUBAR_BACKGROUND"));
        g2.fillRect(0, 0, w, h);

        g2.setColor(properties.getColor(bHighlight ? "MENUBAR_SELECTION_FOREGROUND" : "MENUBAR_FOREGROUND"));
        FontMetrics fm = menuItem.getFontMetrics(font);
        String text = menuItem.getText();
        // An underscore marks the mnemonic letter: it is removed before drawing and the letter
        // after it is underlined. Example: "_File" draws "File" with F underlined.
        int mnemonicIdx = text.indexOf('_');
        if (mnemonicIdx != -1) {
          // Only the first underscore is removed; any later ones are drawn as they are.
          text = text.substring(0, mnemonicIdx) + text.substring(mnemonicIdx + 1);
        }
        // If the text is wider than the entry, x is negative and the text is clipped on both
        // sides.
        int x = (w - fm.stringWidth(text)) / 2;
        // Baseline for vertical centering: middle plus half the font height, minus the descent.
        int y = midY + fm.getHeight() / 2 - fm.getDescent();

        g2.drawString(text, x, y);

        // Without an underscore, the underline falls back to Swing's displayed mnemonic index; -1
        // draws none.
        if (mnemonicIdx == -1)
          mnemonicIdx = menuItem.getDisplayedMnemonicIndex();
        // The underline spans the character's width, one pixel below the baseline.
        if (mnemonicIdx >= 0 && mnemonicIdx < text.length()) {
          int lx = x + fm.stringWidth(text.substring(0, mnemonicIdx));
          // Drawn through g, which is the same object as g2, in the foreground color set above.
          g.drawLine(lx, y + 1, lx + (fm.charWidth(text.charAt(mnemonicIdx)) - 1), y + 1);
        }
      }
    });
    MenuLook.setPopupMenuLook(getPopupMenu());
  }

  /**
   * Adds the horizontal menu separator line.
   */
  public void addSeparator() {
    // Overrides JMenu's separator so that menus use MenuSeparator painting; the separator goes
    // straight into the popup.
    getPopupMenu().add(new MenuSeparator());
  }
}
