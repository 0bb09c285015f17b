/*
 * Builds a submenu that draws like the other popup items through LCMenuUI and scrolls its popup
 * when it holds many items. A PopupMenuScrollControler made in the constructor for the submenu's
 * popup does the scrolling; the visible, fixed and separate-button settings only pass through to
 * it. setMenuLocation stores an offset that updatePopupLocation later reapplies to the menu's
 * screen position.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.MenuLook;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Point;

import javax.swing.JMenu;
import javax.swing.KeyStroke;

/**
 * Menu defined inside
 */
public class InnerMenu extends JMenu {
  /**
   * Made once in the constructor and never replaced, so every scroll getter and setter reaches the
   * same controller.
   */
  private PopupMenuScrollControler scrollControler;
  /**
   * Null until setMenuLocation is called; until then updatePopupLocation uses getPopupMenuOrigin.
   */
  private Point menuLocation = null;
  /**
   * Held here because JMenu itself refuses accelerators; the overrides below store the stroke
   * without calling the superclass.
   */
  private KeyStroke accelerator;

  /**
   * Constructor - set font, mnemonic
   */
  public InnerMenu(String title) {
    super(title);

    MenuLook.initMnemonic(this);    
    setOpaque(false);
    setFont(GuiUtil.getControlFont());
    // The look is applied to the popup the JMenu creates, the same popup that later items go into
    // and the scroll controller watches.
    MenuLook.setPopupMenuLook(getPopupMenu());
    setBorderPainted(false);
    // LCMenuUI paints and sizes the menu through MenuLook, as LCMenuItemUI does for items.
    setUI(new LCMenuUI());

    // The controller listens to this popup's show and hide events. Separate buttons put one scroll
    // button above the scrolling items and one at the end of the popup.
    scrollControler = new PopupMenuScrollControler(getPopupMenu());
    scrollControler.setButtonsSeparate(true);
  }

  /**
   * Adds the horizontal menu separator line.
   */
  public void addSeparator() {
    // Adds straight to the popup, with the same MenuSeparator that LCPopupMenu.addSeparator uses
    // instead of JMenu's own separator.
    getPopupMenu().add(new MenuSeparator());
  }

  /**
   * How many items can be shown in the drop-down menu without scrolling.
   * If too many items are present then scroll buttons will appear.
   */
  public int getVisibleItemsAtTime() {
    // Reads the controller's value; no copy is kept here.
    return scrollControler.getVisibleItemsCount();
  }

  /**
   * How many items can be shown in the drop-down menu without scrolling.
   * If too many items are present then scroll buttons will appear.
   */
  public void setVisibleItemsAtTime(int count) {
    scrollControler.setVisibleItemsCount(count);
  }

  /**
   * Set the buttons to be separated
   * (one button above the area the items are shown and the other below it)
   * or combined (just a single button).
   */
  public void setScrollButtonsSeparate(boolean bSep) {
    scrollControler.setButtonsSeparate(bSep);
  }

  /**
   * How many menu items at the menu start are always visible.
   * Defaults to 0.
   */
  public int getFixItemsAtTime() {
    return scrollControler.getFixItemsCount();
  }

  /**
   * How many menu items at the menu start are always visible.
   * These items are not scrolled; the scrolling part below them shows
   * {@link #getVisibleItemsAtTime() #getVisibleItemsAtTime()} items.
   *
   * @param count how many items will be fixed at the menu start.
   *              Defaults to 0.
   */
  public void setFixItemsAtTime(int count) {
    // Example: 2 fixed and 5 visible shows the first two items always, and five of the rest at a
    // time, scrolled.
    scrollControler.setFixItemsCount(count);
  }

  /**
   * Set the menu location
   * @param x x coordinate
   * @param y y coordinate
   */
  public void setMenuLocation(int x, int y) {
    // Remembered so updatePopupLocation reuses the same offset after the popup changes size; the
    // superclass call applies it now.
    menuLocation = new Point(x, y);
    super.setMenuLocation(x, y);
  }

  /**
   * Update the menu popup location.
   */
  public final void updatePopupLocation() {
    // The popup goes to the menu's screen position plus the stored offset, or plus
    // getPopupMenuOrigin() when none was set. Example: menu at (100, 40), offset (0, 20) gives
    // (100, 60). The menu must be showing for getLocationOnScreen to work.
    Point menuLocation = this.menuLocation;

    if (menuLocation == null)
      menuLocation = getPopupMenuOrigin();

    Point menuLoc = getLocationOnScreen();
    // Both coordinates are added, so the offset is relative to the menu's top-left corner on
    // screen.
    getPopupMenu().setLocation(menuLoc.x + menuLocation.x, menuLoc.y + menuLocation.y);
  }

  /**
   * Overrides the superclass method.
   */
  public void setAccelerator(KeyStroke stroke) {
    // Stored only, so JMenu never sees the stroke.
    accelerator = stroke;
  }

  /**
   * Overrides the superclass method.
   */
  public KeyStroke getAccelerator() {
    // Whatever setAccelerator stored, or null.
    return accelerator;
  }
}
