/*
 * Button that gives each instance its own LCButtonUI and the control font, and repaints whenever
 * it gains or loses focus. The down-arrow, light-correction and custom-foreground settings are
 * passed on to that UI object. setColors and resetColors write the UI's background fields directly
 * and then repaint.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.ui.LCButtonUI;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Icon;

public class CommonButton extends StateIconButton {
  /**
   * One UI object per button, so colour and arrow settings made on one button stay on that button.
   */
  private LCButtonUI buttonUI = new LCButtonUI();

  public CommonButton() {
    init();
  }

  public CommonButton(String text) {
    super(text);

    init();
  }

  public CommonButton(String text, Icon icon) {
    super(text, icon);
    init();
  }

  public CommonButton(String text, ResourceManager.StateIconInfo stateIcon) {
    // The plain icon goes to the superclass constructor first, then setIcon receives the full
    // state icon information.
    super(text, stateIcon.getIcon());
    setIcon(stateIcon);
    init();
  }

  public CommonButton(Icon icon) {
    super(icon);

    init();
  }

  public CommonButton(ResourceManager.StateIconInfo stateIcon) {
    super(stateIcon.getIcon());
    setIcon(stateIcon);

    init();
  }

  /**
   * Every constructor ends here, so the font, the UI and the focus repaint are applied after the
   * superclass has been set up.
   */
  private void init() {
    setFont(GuiUtil.getControlFont());
    setUI(buttonUI);

    addFocusListener(new FocusAdapter() {
      public final void focusGained(FocusEvent e) {
        repaint();
      }

      public final void focusLost(FocusEvent e) {
        repaint();
      }
    });
  }

  /**
   * @noinspection UnusedDeclaration
   */
  public boolean isShowDownArrow() {
    return buttonUI.isShowDownArrow();
  }

  public void setShowDownArrow(boolean showDownArrow) {
    buttonUI.setShowDownArrow(showDownArrow);
  }

  public boolean isShowDownArrowSeparator() {
    return buttonUI.isShowDownArrowSeparator();
  }

  public void setShowDownArrowSeparator(boolean showDownArrowSep) {
    buttonUI.setShowDownArrowSeparator(showDownArrowSep);
  }

  public final void setColors(Color defaultColor, Color defaultColor1) {
    // Sets two custom background colours and clears defaultColor, then repaints through the UI's
    // buttonComponent.
    buttonUI.backgroundColor1 = defaultColor;
    buttonUI.backgroundColor2 = defaultColor1;
    buttonUI.defaultColor = false;
    buttonUI.buttonComponent.repaint();
  }

  public void setLightCorrection(int lightCorrection) {
    buttonUI.setLightCorrection(lightCorrection);
  }

  public final void resetColors() {
    // Clears both custom colours and sets defaultColor again, which reverses setColors.
    buttonUI.backgroundColor1 = null;
    buttonUI.backgroundColor2 = null;
    buttonUI.defaultColor = true;
    buttonUI.buttonComponent.repaint();
  }

  public void setCustomForeground(Color customForeground) { 
    buttonUI.setCustomForeground(customForeground);
  }
}
