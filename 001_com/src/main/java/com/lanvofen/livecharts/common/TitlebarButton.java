/*
 * Small title-bar button. Each instance owns a TitlebarButtonUI that holds the drawing options:
 * drop-down arrow, its separator, which of the four border lines to draw, and a forced background.
 * The button's accessors forward to that UI. Every constructor ends in initialize, which installs
 * the UI and forwards mouse enter and exit events to it. The preferred size adds room for the
 * arrow parts and fixes the height at 16 pixels.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.ui.TitlebarButtonUI;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

public class TitlebarButton extends StateIconButton {

  /**
   * One UI per button. The field is set before any constructor body runs, so initialize can
   * install it.
   */
  TitlebarButtonUI buttonUI = new TitlebarButtonUI();

  public TitlebarButton() {
    initialize();
  }

  public TitlebarButton(String text) {
    super(text);
    initialize();
  }

  public TitlebarButton(String text, Icon icon) {
    super(text, icon);
    initialize();
  }

  public TitlebarButton(Icon icon) {
    super(icon);
    initialize();
  }

  public TitlebarButton(ResourceManager.StateIconInfo stateIconInfo) {
    super();
    // Passes the StateIconInfo to an inherited setIcon overload that accepts it.
    setIcon(stateIconInfo);
    initialize();
  }

  private void initialize() {
    setFont(GuiUtil.getControlFont());
    setUI(buttonUI);
    // Hover enter and exit are passed to the UI, which keeps the hover state for drawing.
    addMouseListener(new MouseAdapter() {
      @Override
      public final void mouseEntered(MouseEvent mouseEvent) {
        buttonUI.mouseEntered(mouseEvent);
      }

      @Override
      public final void mouseExited(MouseEvent mouseEvent) {
        buttonUI.mouseExited(mouseEvent);
      }
    });
  }

  public boolean isShowDownArrow() {
    return buttonUI.isShowDownArrow();
  }

  public void setShowDownArrow(boolean showDownArrow) {
    buttonUI.setShowDownArrow(showDownArrow);
  }

  public boolean isShowDownArrowSeparator() {
    return buttonUI.isShowDownArrowSeparator();
  }

  public void setShowDownArrowSeparator(boolean showDownArrowSeparator) {
    buttonUI.setShowDownArrowSeparator(showDownArrowSeparator);
  }

  @Override
  public Dimension getPreferredSize() {
    // 6 pixels of padding, plus 12 for the arrow and 5 more for its separator. With both shown, 23
    // pixels are added to the base width.
    int width = 6;
    if (isShowDownArrow()) {
      width += 12;

      if (isShowDownArrowSeparator())
        width += 5;
    }

    return new Dimension(super.getPreferredSize().width + width, 16);
  }

  public boolean isDrawLeftBorderLine() {
    return buttonUI.isDrawLeftBorderLine();
  }

  public void setDrawLeftBorderLine(boolean drawLeftBorderLine) {
    buttonUI.setDrawLeftBorderLine(drawLeftBorderLine);
  }

  public boolean isDrawRightBorderLine() {
    return buttonUI.isDrawRightBorderLine();
  }

  public void setDrawRightBorderLine(boolean drawRightBorderLine) {
    buttonUI.setDrawRightBorderLine(drawRightBorderLine);
  }

  public boolean isDrawTopBorderLine() {
    return buttonUI.isDrawTopBorderLine();
  }

  public void setDrawTopBorderLine(boolean drawTopBorderLine) {
    buttonUI.setDrawTopBorderLine(drawTopBorderLine);
  }

  public boolean isDrawBottomBorderLine() {
    return buttonUI.isDrawBottomBorderLine();
  }

  public void setDrawBottomBorderLine(boolean drawBottomBorderLine) {
    buttonUI.setDrawBottomBorderLine(drawBottomBorderLine);
  }

  /**
   * Sets all four border lines to the same value.
   */
  public void setDrawAllBorderLine(boolean drawBorderLine) {
    setDrawTopBorderLine(drawBorderLine);
    setDrawRightBorderLine(drawBorderLine);
    setDrawBottomBorderLine(drawBorderLine);
    setDrawLeftBorderLine(drawBorderLine);
  }

  public Color getForcedBackground() {
    return buttonUI.getForcedBackground();
  }

  public void setForcedBackground(Color forcedBackground) {
    buttonUI.setForcedBackground(forcedBackground);
    // Repaints at once because the UI only uses the color when drawing.
    repaint();
  }
}
