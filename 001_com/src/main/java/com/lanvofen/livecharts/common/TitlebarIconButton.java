/*
 * A non-focusable title-bar button with a left border line, whose icon comes from a StateIconInfo.
 * On each paint it compares the dark-theme flag with the one last seen and reloads the icon when
 * the flag has changed.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Graphics;

public final class TitlebarIconButton extends TitlebarButton {

  private ResourceManager.StateIconInfo stateIcon;

  /**
   * Theme seen at construction or at the last theme change; paint compares against it.
   */
  private boolean dark2 = LCProperties.getInstance().isDark();

  
  public TitlebarIconButton(ResourceManager.StateIconInfo stateIcon) {
    // A null StateIconInfo gives a button with no icon.
    super(stateIcon != null ? stateIcon.getIcon() : null);
    setDrawLeftBorderLine(true);
    this.stateIcon = stateIcon;
    setFocusable(false);
  }

  public final void setStateIcon(ResourceManager.StateIconInfo stateIcon) {
    this.stateIcon = stateIcon;
    if (stateIcon != null)
      setIcon(stateIcon.getIcon());
  }

  @Override
  public final void paint(Graphics g) {
    boolean dark = LCProperties.getInstance().isDark();
    
    // Reload the icon when the dark/light theme has changed
    if (dark != dark2) {
      // Recorded first so the icon is reloaded only once per theme change.
      dark2 = dark;
      if (stateIcon != null) {
        setIcon(stateIcon.getIcon());
      }
    }
    super.paint(g);
  }
}
