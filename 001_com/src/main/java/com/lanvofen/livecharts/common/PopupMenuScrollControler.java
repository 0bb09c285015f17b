/*
 * Makes a JPopupMenu scroll so that at most visibleItems of its menu items show at once, with an
 * optional run of leading fixed items that never scroll. Each time the popup is about to show, the
 * listener collects the JMenuItems and decides whether scrolling is needed. If it is, it inserts
 * the ScrollPanel button strips and calls scrollTo, which hides every toggled component outside
 * the current window and repacks the popup. While a scrolling popup is visible, a key dispatcher
 * and a wheel listener covering the whole application move the window one row at a time, as do
 * clicks on the ScrollPanels. All of these read and write the controller's shared row fields.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

//
//    Scrollable popup menu.
//
//    Limits the number of the visible items of a popup menu. The other items
//    are reached via the scroll buttons, the Up/Down keys or the mouse wheel.
//
public final class PopupMenuScrollControler {
  /**
   * use the reference and not menuItem.getParent() (can be different)
   */
  final JPopupMenu popupMenu;
  /**
   * Scrollable items shown at once; 0 turns scrolling off when the popup next opens.
   */
  int visibleItems;
  /**
   * Leading items that never scroll and stay visible.
   */
  int fixItems;
  /**
   * Chooses between one combined ScrollPanel above the scrollable items and separate panels: an up
   * panel in that same place and a down panel appended at the end of the popup.
   */
  boolean buttonsSeparate;
  /**
   * Widest preferred width among the menu items at the last opening, or -1 after reset;
   * ScrollPanel sizes itself from it.
   */
  int maxItemWidth;
  /**
   * First scrollable row; -1 means scrolling is off, which the key dispatcher and the hide handler
   * both check. With fixed items it is fixItems + 1, so offset is 1.
   */
  int scrollStart;
  /**
   * Menu items after the fixed ones; scrolling is used only when this is greater than
   * visibleItems.
   */
  int scrollableCount;
  /**
   * JMenuItems of the popup in order, rebuilt on each opening; scroll panels and separators are
   * not in it.
   */
  List items;
  /**
   * firstIndex..lastIndex is the range of popup component indexes whose visibility scrollTo
   * toggles.
   */
  int firstIndex;
  int lastIndex;
  /**
   * 1 when there are fixed items, otherwise 0. Subtracting it from a row number gives the index
   * into items, because scrollStart is then 1-based.
   */
  int offset;
  /**
   * Top row in the same numbering as scrollStart; items.get(topIndex - offset) is the first
   * scrollable item shown.
   */
  int topIndex;
  /**
   * Set by scrollTo. The ScrollPanels use them to dim arrows and to ignore clicks, and the key
   * handler checks them before moving the window.
   */
  boolean canScrollUp;
  boolean canScrollDown;
  /**
   * Combined button panel, null in separate mode; upPanel and downPanel are the separate-mode
   * panels and are null in combined mode.
   */
  ScrollPanel scrollPanel;
  ScrollPanel upPanel;
  ScrollPanel downPanel;

  /**
   * Turns scrolling off. It also switches back to a single combined button panel.
   */
  void reset() {
    // The panels are removed, and every component shown again, only when a panel is still inside
    // the popup, because scrollTo may have left items hidden.
    if ((scrollPanel != null && scrollPanel.getParent() == popupMenu)
        || (upPanel != null && upPanel.getParent() == popupMenu)) {
      if (scrollPanel != null)
        popupMenu.remove(scrollPanel);
      if (upPanel != null)
        popupMenu.remove(upPanel);
      if (downPanel != null)
        popupMenu.remove(downPanel);
      Component[] shown = popupMenu.getComponents();
      for (int c = 0; c < shown.length; c++)
        shown[c].setVisible(true);
    }
    maxItemWidth = -1;
    scrollStart = -1;
    scrollableCount = 0;
    items = null;
    firstIndex = -1;
    lastIndex = -1;
    topIndex = -1;
    offset = 0;
    canScrollUp = false;
    canScrollDown = false;
    buttonsSeparate = false;

    // Back to combined mode. The flag is cleared and a fresh combined panel is made, so a later
    // setButtonsSeparate(true) sees a change and builds the separate panels.
    scrollPanel = new ScrollPanel(this, 0);
    upPanel = null;
    downPanel = null;
  }

  public PopupMenuScrollControler(JPopupMenu parent) {
    popupMenu = parent;
    visibleItems = 0;
    fixItems = 0;
    // Runs first so every field holds its off value before the listeners are created; the
    // listeners are made once per controller and keep the focus manager and toolkit taken here.
    reset();
    scrollPanel = new ScrollPanel(this, 0);
    // The flag is already false after reset, so this call changes nothing.
    setButtonsSeparate(false);

    // The dispatcher and the wheel listener are registered only while a scrolling popup is
    // visible.
    final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();

    // navigate via Up/Down keys.
    // Use KeyEventDispatcher to handle the key navigation before the menu itself.
    final Toolkit tk = Toolkit.getDefaultToolkit();

    // Runs before the focused component receives the key, so the window can move before the menu
    // moves the armed item.
    final KeyEventDispatcher dispatcher = new KeyEventDispatcher() {
      public final boolean dispatchKeyEvent(KeyEvent kevt) {
        if (scrollStart < 0) // do binding only if needed based on current scrolling status
          return false;

        int keyCode = kevt.getKeyCode();
        int id = kevt.getID();
        // Only key presses are handled; releases and typed events pass through untouched.
        if (id == KeyEvent.KEY_PRESSED && (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP)) {
          // 1) Skip to top from bottom, i.e. from the end of scrollable items zone to
          //    the beginning of that zone
          int currentArmed = -1;
          // find the currently armed item
          for (int i = 0; i < items.size(); i++) {
            if (((JMenuItem) items.get(i)).isArmed()) {
              // currentArmed is an index into items, so the fixed items count as its first
              // entries; ScrollPanels are not in items and can never be the armed entry.
              currentArmed = i;
              break;
            }
          }

          // no armed item and the user hits down/up arrow - consume the event
          if (currentArmed == -1)
            return true;

          // key code down
          if (keyCode == KeyEvent.VK_DOWN) {
            // Down on the last item scrolls back to the first scrollable row, so the top of the
            // menu shows as the armed item moves there.
            if (currentArmed == items.size() - 1) // navigating down the last menu item
              scrollTo(scrollStart);              // (change the top visible item)
            else {
              // The window moves only when the next item is hidden, so moving among the shown rows
              // does not scroll. Example with no fixed items, 10 items and visibleItems 5: Down on
              // item 4 with items 0 to 4 shown makes row 1 the top, showing items 1 to 5.
              if (canScrollDown) {                                 // check if allow to scroll down
                JMenuItem mi = (JMenuItem) items.get(currentArmed + 1);           // the next menu item from the current
                if (!mi.isVisible()) {                             // check if the next item is the first one of the invisible items
                  int rowTop = topIndex + 1;                       // the presumable top visible item
                  int rowBottom = rowTop + visibleItems - 1;       // the presumable bottom visible item
                  int lastScrollableIndexPlusOne = scrollableCount + fixItems; // take the fix items into account
                  if (rowTop >= scrollStart && rowBottom <= lastScrollableIndexPlusOne)
                    scrollTo(rowTop);
                }
              }
            }
            return false; // let the menu handle the event as well
          } else
            // code up
            if (keyCode == KeyEvent.VK_UP) {
              // Up on the first item shows the last window. Example: 10 items, fixItems 2,
              // visibleItems 5 gives 8 + 2 - 5 + 1 = 6, showing items 5 to 9.
              if (currentArmed == 0)                          // top-most menu item: scroll the whole menu to the end (but honor the fix items count)
                scrollTo(scrollableCount + fixItems - visibleItems + offset);
              else {                                            // scroll one item up if allow
                // the only case when the scroll up is not allowed is when we navigate via
                // the fix menu items
                if (currentArmed > scrollStart - 1 && canScrollUp) {
                  // move up by one row
                  JMenuItem mi = (JMenuItem) items.get(currentArmed - 1);        // the previous menu item from the current
                  // Example with fixItems 2, 10 items and visibleItems 5, top row 4 showing items
                  // 3 to 7: Up on items index 3 finds item 2 hidden and moves the top to row 3,
                  // showing items 2 to 6.
                  if (!mi.isVisible()) {
                    int rowTop = topIndex - 1;                     // the presumable top visible item
                    int rowBottom = rowTop + visibleItems - 1;     // the presumable bottom visible item
                    // check where we exactly will land if the scrolling occurs by presumable one row up
                    int lastScrollableIndexPlusOne = scrollableCount + fixItems;
                    if (rowTop >= scrollStart && rowBottom <= lastScrollableIndexPlusOne) // allow to scroll up
                      scrollTo(rowTop);
                  } // up item not visible
                } // canScrollUp
              } // not top item
              return false;
            } // should not reach that
        } // is keyboard event
        return false; // let pass all events through
      }
    };

    // mouse wheel navigation: eat the event, and appropriately shift the scrolling
    final AWTEventListener awtListener = new AWTEventListener() {
      // Listens to the whole application, so it sees wheel events outside the popup too. Each
      // event moves one row whatever the rotation amount, and it is consumed even when no scroll
      // happens.
      public final void eventDispatched(AWTEvent evt) {
        if (evt instanceof MouseWheelEvent) {
          final MouseWheelEvent mwe = (MouseWheelEvent) evt;
          // CTRL+MOUSE_WHEEL is passed through, otherwise the wheel scrolls the menu
          if ((mwe.getModifiers() & InputEvent.CTRL_MASK) == 0) {
            int rowTop = topIndex + (mwe.getWheelRotation() < 0 ? -1 : +1); // move by one row
            // Example with fixItems 2, 10 items and visibleItems 5: top rows 3 to 6 pass the
            // check, because row 7 gives 7 + 4 - 1 = 10, which is not below 10. With no fixed
            // items and the same counts, rows 0 to 5 pass.
            int rowBottom = rowTop + visibleItems - 1;                                      // the presumable bottom visible item
            // check where we exactly will land if the scrolling occurs by presumable one row
            int lastScrollableIndexPlusOne = scrollableCount + fixItems;
            // check if scroll is possible for the new presumable settings and do not allow to scroll
            // into the fixed elements area
            if (rowTop >= scrollStart && rowBottom - offset < lastScrollableIndexPlusOne)
              scrollTo(rowTop);

            mwe.consume();
          }
        }
      }
    };

    // no-op mouse wheel listener on the popup menu
    final MouseWheelListener mWhlNoop = new MouseWheelListener() {
      public final void mouseWheelMoved(MouseWheelEvent e) {
        // noop
      }
    };
    // With a wheel listener registered, wheel events over the popup stop at it instead of reaching
    // an enclosing component.
    popupMenu.addMouseWheelListener(mWhlNoop);
    popupMenu.addPopupMenuListener(new PopupMenuListener() {
      // The items are collected on every opening because entries may change between openings.
      public final void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // The scroll is used only if the scrollableCount is larger than the <code>visibleItems</code>.
        if (visibleItems > 0) {
          // Only JMenuItems are counted; separators and any panels inserted earlier are skipped.
          int itemsCount = 0;
          int maxWidth = -1;
          // With fixed items, scrollStart stays -1 until the count passes fixItems. It then
          // becomes the 1-based position of the first scrollable item; fixItems 2 gives 3.
          scrollStart = fixItems > 0 ? -1 : 0;
          items = new ArrayList();
          Component[] components = popupMenu.getComponents();
          Component comp;
          for (int c = 0, clen = components.length; c < clen; c++) {
            comp = components[c];
            if (comp instanceof JMenuItem) {
              itemsCount++;
              maxWidth = Math.max(maxWidth, comp.getPreferredSize().width);
              if (fixItems > 0 && scrollStart == -1 && itemsCount > fixItems)
                scrollStart = itemsCount;
              items.add(comp);
            }
          }
          maxItemWidth = maxWidth;
          // Example: 10 items with fixItems 2 gives 8, while 1 item with fixItems 2 gives 0 rather
          // than -1.
          scrollableCount = fixItems > 0 ? Math.max(itemsCount - fixItems, 0) : itemsCount;

          // Everything fits, so reset puts scrollStart back to -1 and no listeners are bound
          // below.
          if (scrollableCount <= visibleItems)
            reset();
          else {
            // first visible item index:
            //   when no 'fixed' items: each scroll move will move by one item
            //   when has 'fixed' items, then fixed items should not be moved
            // in both cases the formula is: <code>scrollStart-offset</code>
            scrollStart = Math.max(scrollStart, 0);
            // Example: fixItems 2 gives scrollStart 3 and offset 1, so row 3 maps to items index
            // 2, the first scrollable item.
            offset = scrollStart > 0 ? 1 : 0;

            // add the scrolling panels and recalculate the bounds
            firstIndex = popupMenu.getComponentIndex((Component) items.get(getLastVisibleIndex()));
            if (!buttonsSeparate) {
              popupMenu.insert(scrollPanel, firstIndex);
            } else {
              popupMenu.insert(upPanel, firstIndex);
              // The down panel is appended after the last component, below every item.
              popupMenu.add(downPanel);
            }

            // recalculate the bounds as the scroll panels were added
            firstIndex = popupMenu.getComponentIndex((Component) items.get(getLastVisibleIndex()));
            // In separate mode the trailing down panel is left out of the toggled range.
            lastIndex = popupMenu.getComponentCount() - 1 - (buttonsSeparate ? 1 : 0);
            // Every opening starts at the first scrollable row, whatever was shown when the popup
            // last closed.
            scrollTo(scrollStart);
          }

          // scrolling is being used. bind the keyboard and awt.
          if (scrollStart >= 0) {

            // The inserted panels changed the popup's size, so an InnerMenu invoker repositions
            // it.
            Component compImpl = popupMenu.getInvoker();
            if (compImpl instanceof InnerMenu)
              ((InnerMenu) compImpl).updatePopupLocation();    // reposition

            // Added on each opening that scrolls and removed on hiding. Both see events from the
            // whole application, not only from the popup.
            kfm.addKeyEventDispatcher(dispatcher);
            tk.addAWTEventListener(awtListener, AWTEvent.MOUSE_WHEEL_EVENT_MASK);
          }
        } else
          reset();
      }

      // Only the listeners are removed. The panels stay inserted and hidden items stay hidden
      // until the next opening recomputes them.
      public final void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        if (scrollStart >= 0) {
          kfm.removeKeyEventDispatcher(dispatcher);
          tk.removeAWTEventListener(awtListener);
        }
      }

      public final void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }

  /**
   * Items index of the first scrollable item: scrollStart - 1, which equals fixItems, when there
   * are fixed items, else 0.
   */
  int getLastVisibleIndex() {
    return scrollStart > 0 ? scrollStart - 1 : 0;
  }


  /**
   * Shows items topIndex - offset through topIndex - offset + visibleItems - 1. Every other
   * component between firstIndex and lastIndex is hidden, separators included; fixed items lie
   * before firstIndex and are not touched. Out-of-range indexes throw from the list.
   */
  void scrollTo(int newTopIndex) {
    topIndex = newTopIndex;
    // Example with no fixed items, visibleItems 5 and newTopIndex 2: items 2 through 6 are looked
    // up as the first and last to show.
    int firstIndexToShow = popupMenu.getComponentIndex((Component) items.get(topIndex - offset));
    int lastIndexToShow = popupMenu.getComponentIndex((Component) items.get(topIndex + visibleItems - 1 - offset));

    Component comp;
    // Components lying between two shown items, such as separators, stay visible; everything
    // outside the window is hidden.
    for (int i = firstIndex; i <= lastIndex; i++) {
      comp = popupMenu.getComponent(i);
      comp.setVisible(!(i < firstIndexToShow || i > lastIndexToShow));
    }

    // Both flags compare the shown range with the ends of the toggled range.
    canScrollUp = firstIndexToShow > firstIndex;
    canScrollDown = lastIndexToShow < lastIndex;

    // Resizes the popup to the rows now shown.
    popupMenu.pack();

    // Repaints so the arrows follow the new canScrollUp and canScrollDown values.
    if (scrollPanel != null)
      scrollPanel.repaint();
    if (upPanel != null)
      upPanel.repaint();
    if (downPanel != null)
      downPanel.repaint();

  }

  public final int getVisibleItemsCount() {
    return visibleItems;
  }

  /**
   * Negative counts are clamped to 0. A change applies on the next opening.
   */
  public final void setVisibleItemsCount(int visibleItems) {
    this.visibleItems = visibleItems < 0 ? 0 : visibleItems;
  }

  public final int getFixItemsCount() {
    return fixItems;
  }

  /**
   * Negative values become 0; like the visible count, the change takes effect on the next opening.
   */
  public final void setFixItemsCount(int fixItems) {
    this.fixItems = fixItems < 0 ? 0 : fixItems;
  }

  /**
   * Panels are recreated only when the mode actually changes. They are inserted on the next
   * opening that needs scrolling.
   */
  public final void setButtonsSeparate(boolean separateButtons) {
    if (buttonsSeparate != separateButtons) {
      // Afterwards only one mode's panels exist: either the combined panel, or the up and down
      // pair with directions -1 and 1.
      scrollPanel = !separateButtons ? new ScrollPanel(this, 0) : null;
      upPanel = separateButtons ? new ScrollPanel(this, -1) : null;
      downPanel = separateButtons ? new ScrollPanel(this, 1) : null;
    }
    buttonsSeparate = separateButtons;
  }

  /**
   * The up/down scroll buttons.
   * Depending on the current scroll position the arrows may be painted dimmed.
   */
  static final class ScrollPanel extends JPanel {
    /**
     * Decides the layout: one combined panel, or a separate up or down button.
     */
    int direction = 0;                      // 0 - both, -1 - up, 1 - down

    /**
     * Which half or button is under the pointer; set by setHighlight and read by paint.
     */
    private boolean upSelected = false;
    private boolean downSelected = false;

    /**
     * Constructor
     */
    ScrollPanel(PopupMenuScrollControler scrollControler, int direction) {
      // The panel keeps no row state of its own beyond the hover flags; every click reads and
      // moves the controller's window.
      this.controler = scrollControler;
      this.direction = direction;
      setOpaque(false);
      addMouseListener(new MouseAdapter() {
        public final void mouseClicked(MouseEvent evt) {
          // In the combined panel the left half (x <= width / 2) scrolls up and the right half
          // scrolls down, one row per click. Both use the same landing check as the key handler.
          if (direction == 0) {                 // "commutative" buttons
            int x = getWidth() / 2;
            PopupMenuScrollControler menu;
            // Example: width 120 gives x 60, so clicks at 0 to 60 scroll up and clicks at 61 and
            // beyond scroll down.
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
              // Same bound as the wheel handler. With no fixed items, 10 items and visibleItems 5,
              // the top can reach row 5 but not row 6.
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
          // Makes the same choice as mouseEntered, so the highlight moves between halves while the
          // pointer stays inside the panel.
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

    /**
     * True while either half or button is hovered; paint then draws the highlight fill.
     */
    public final boolean isSelected() {
      return upSelected || downSelected;
    }

    /**
     * Read live from the controller, so they always reflect the last scrollTo.
     */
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

    /**
     * Paints the highlight fill, then the border line, then the arrows, so the arrows sit on top
     * of the fill.
     */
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
        // The fills leave a one-pixel margin at the sides. The up fill starts at y 1 and the down
        // fill at y 2, keeping clear of the border line on the item side.
        g.setColor(properties.getColor("MENU_SEL_ITEM_BG_1"));
        // paint the background for the up or down arrow choices. regardless enabled or not
        if (direction == -1)
          g.fillRect(1, 1, w - 2, h - 3);
        else if (direction == 1)
          g.fillRect(1, 2, w - 2, h - 3);
        else {
          // In the combined panel only the hovered half is filled.
          if (upSelected) g.fillRect(1, 1, midX, h - 3);
          // Example: width 120 gives midX 60, so the up fill covers x 1 to 60 and the down fill
          // covers x 61 to 118.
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

      // Unhovered arrows use the menu bar foreground; hovered ones use the selected-item
      // foreground.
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
        PopupMenuScrollControler pmenu;
        // Dimmed once the window is at the top and no hidden item lies above it.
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
        PopupMenuScrollControler pmenu;
        // Dimmed once no hidden component remains after the window.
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
    final PopupMenuScrollControler controler;
  }
}
