package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;

/**
 * The up/down scroll buttons.
 * Depending on the current scroll position the arrows may be painted dimmed.
 */
final class MenuElements$PopupMenuScrollControler$ScrollPanel extends JPanel {
  /**
   * Decides the layout: one combined panel, or a separate up or down button.
   */
  int direction = 0;                      // 0 - both, -1 - up, 1 - down

  private boolean upSelected = false;
  private boolean downSelected = false;

  /**
   * Constructor
   */
  MenuElements$PopupMenuScrollControler$ScrollPanel(MenuElements$PopupMenuScrollControler scrollControler, int direction) {
    this.controler = scrollControler;
    this.direction = direction;
    setOpaque(false);
    addMouseListener(new MouseAdapter() {
      public final void mouseClicked(MouseEvent evt) {
        // In the combined panel the left half (x <= width / 2) scrolls up and the right half
        // scrolls down, one row per click. Both use the same landing check as the key handler.
        if (direction == 0) {                 // "commutative" buttons
          int x = getWidth() / 2;
          MenuElements$PopupMenuScrollControler menu;
          if (evt.getX() <= x && (menu = controler).canScrollUp) {
            int rowTop = menu.topIndex - 1;                     // the presumable top visible item
            int rowBottom = rowTop + menu.visibleItems - 1;     // the presumable bottom visible item
            // check where we exactly will land if the scrolling occurs by presumable one row up
            int finNext = menu.scrollableCount + menu.fixItems;
            if (rowTop >= menu.scrollStart && rowBottom <= finNext) // allow to scroll up
              menu.scrollTo(rowTop);
          } else if (evt.getX() > x && (menu = controler).canScrollDown) {
            int rowTop = menu.topIndex + 1;                     // the potential top visible item
            int rowBottom = rowTop + menu.visibleItems - 1;     // the potential bottom visible item
            int finNext = menu.scrollableCount + menu.fixItems;
            if (rowTop >= menu.scrollStart && rowBottom - menu.offset < finNext) // allow to scroll down
              menu.scrollTo(rowTop);
          }
        }
        // Separate up button: one row per click, only while canScrollUp is set.
        if (direction == -1 && (controler.canScrollUp)) {
          int rowTop = controler.topIndex - 1;
          int rowBottom = rowTop + controler.visibleItems - 1;
          int finNext = controler.scrollableCount + controler.fixItems;
          if (rowTop >= controler.scrollStart && rowBottom <= finNext) // up button, has positive amount items above the current
            controler.scrollTo(rowTop);
        }
        // Separate down button: one row per click, only while canScrollDown is set.
        if (direction == 1 && (controler.canScrollDown)) {
          int rowTop = controler.topIndex + 1;
          int rowBottom = rowTop + controler.visibleItems - 1;
          int finNext = controler.scrollableCount + controler.fixItems;
          if (rowTop >= controler.scrollStart && rowBottom - controler.offset < finNext)  // down button, has items below the current
            controler.scrollTo(rowTop);
        }
      }

      // The highlight follows the half under the pointer; separate buttons always highlight their
      // own arrow.
      public final void mouseEntered(MouseEvent evt) {
        if (direction == -1) setHighlight(true, false);
        else if (direction == 1) setHighlight(false, true);
        else {
          int x = getWidth() / 2;
          if (evt.getX() <= x) setHighlight(true, false);
          else if (evt.getX() > x) setHighlight(false, true);
        }
      }

      public final void mouseExited(MouseEvent evt) {
        setHighlight(false, false);
      }
    });
    addMouseMotionListener(new MouseMotionAdapter() {
      public final void mouseMoved(MouseEvent evt) {
        if (direction == -1) setHighlight(true, false);
        else if (direction == 1) setHighlight(false, true);
        else {
          int x = getWidth() / 2;
          if (evt.getX() <= x) setHighlight(true, false);
          else if (evt.getX() > x) setHighlight(false, true);
        }
      }
    });
  }

  /**
   * Repaints only when the highlighted half changes, so mouse moves within one half do not
   * repaint.
   */
  public final void setHighlight(boolean upSelected, boolean downSelected) {
    if (this.upSelected != upSelected || this.downSelected != downSelected) {// avoid redundant repaints
      this.upSelected = upSelected;
      this.downSelected = downSelected;
      this.repaint();
    }
  }

  public final boolean isSelected() {
    return upSelected || downSelected;
  }

  public final boolean isUpEnabled() {
    return controler.canScrollUp;
  }

  public final boolean isDownEnabled() {
    return controler.canScrollDown;
  }

  /**
   * Width follows the widest item, at least 20, and height is 9 pixels. maxItemWidth is -1 before
   * the first opening, which gives 20.
   */
  public final Dimension getPreferredSize() {
    return new Dimension(controler.maxItemWidth > 20 ? controler.maxItemWidth : 20, 9);
  }

  public final void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    int midX = getWidth() / 2;
    int midY = getHeight() / 2;

    LCProperties properties = LCProperties.getInstance();
    boolean selected = isSelected();

    // When not hovered, normal JPanel painting applies; the panel is not opaque, so the popup
    // background shows through.
    if (!selected) {
      super.paint(g);
    } else {
      g.setColor(properties.getColor("MENU_SEL_ITEM_BG_1"));
      // paint the background for the up or down arrow choices. regardless enabled or not
      if (direction == -1)
        g.fillRect(1, 1, w - 2, h - 3);
      else if (direction == 1)
        g.fillRect(1, 2, w - 2, h - 3);
      else {
        // In the combined panel only the hovered half is filled.
        if (upSelected) g.fillRect(1, 1, midX, h - 3);
        if (downSelected) g.fillRect(midX + 1, 1, w - midX - 2, h - 3);
      }
    }

    // paint separation line or borders
    g.setColor(properties.getColor("MENU_BORDER_COLOR"));
    // The line separates the buttons from the items: at the bottom edge for the up or combined
    // panel, at the top edge for the down panel.
    if (direction == 0 || direction == -1)
      g.drawLine(0, h - 1, w - 1, h - 1);
    else g.drawLine(0, 0, w - 1, 0);

    Color fgColor = properties.getColor(selected ? "MENU_SEL_ITEM_FG" : "MENUBAR_FOREGROUND");
    // A disabled arrow uses a color derived from the foreground, brightened if it is dark and
    // darkened otherwise.
    Color darkColor = GuiUtil.isDarkColor(fgColor)
        ? GuiUtil.brighten(fgColor, 120)
        : GuiUtil.darken(fgColor, 60);
    // In the combined panel the arrows move a quarter width to the centers of the halves. With
    // width 120, midX is 60, so the up arrow sits at 30 and the down arrow at 90.
    int arrowsTranslate = direction == 0 ? w / 4 : 0;

    // draw up arrow
    if (direction == 0 || direction == -1) {
      MenuElements$PopupMenuScrollControler pmenu;
      g.setColor((pmenu = controler).canScrollUp ? fgColor : darkColor);
      // Up arrow: rows 7, 5, 3 and 1 pixels wide, tip at midY - 2.
      g.drawLine(midX - arrowsTranslate - 3, midY + 1, midX - arrowsTranslate + 3, midY + 1);
      g.drawLine(midX - arrowsTranslate - 2, midY + 0, midX - arrowsTranslate + 2, midY + 0);
      g.drawLine(midX - arrowsTranslate - 1, midY - 1, midX - arrowsTranslate + 1, midY - 1);
      g.drawLine(midX - arrowsTranslate - 0, midY - 2, midX - arrowsTranslate - 0, midY - 2);
    }

    // draw down arrow
    if (direction == 0 || direction == 1) {
      // In the separate down button, shifted down one pixel to match the fill that starts at y =
      // 2.
      if (direction == 1) midY++;
      MenuElements$PopupMenuScrollControler pmenu;
      g.setColor((pmenu = controler).canScrollDown ? fgColor : darkColor);
      // Down arrow: rows 1, 3, 5 and 7 pixels wide, tip at midY + 1.
      g.drawLine(midX + arrowsTranslate + 0, midY + 1, midX + arrowsTranslate + 0, midY + 1);
      g.drawLine(midX + arrowsTranslate - 1, midY + 0, midX + arrowsTranslate + 1, midY + 0);
      g.drawLine(midX + arrowsTranslate - 2, midY - 1, midX + arrowsTranslate + 2, midY - 1);
      g.drawLine(midX + arrowsTranslate - 3, midY - 2, midX + arrowsTranslate + 3, midY - 2);
    }
  }

  /**
   * Read for the scroll flags and row state, and called to scroll.
   */
  final MenuElements$PopupMenuScrollControler controler;
}
