package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.print.swing.PrinterFriendlyButton;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Smart button displaying icon that is bright when printing and can be
 * dark "normally".
 */
public class StateIconButton extends PrinterFriendlyButton
  {
    /**
     * Skin the current icons were picked for; paint compares it with the current setting to notice
     * a skin change.
     */
    private boolean                             dark = LCProperties.getInstance().isDark();
    private ResourceManager.StateIconInfo iconInfo;

    /**
     * Ctor.
     */
    public StateIconButton() {super();}

    /**
     * Ctor.
     */
    public StateIconButton(Action a) {super(a);}

    /**
     * Ctor.
     */
    public StateIconButton(Icon icon) {super(icon);}

    /**
     * Ctor.
     */
    public StateIconButton(String text, Icon icon) {super(text, icon);}

    /**
     * Ctor.
     */
    public StateIconButton(String text) {super(text);}

    /**
     * Sets the icon specially such as to be able to paint the dark/bright
     * icon appropriately.
     */
    public void setIcon(ResourceManager.StateIconInfo info)
      {
        iconInfo = info;
        // A null info keeps the current icon, and later paints then do no icon switching.
        if (iconInfo != null) setIcon(iconInfo.getIcon());
      }

    /**
     * Paints brights when printing and darks "normally".
     *
     * @param g1 The <code>Graphics</code> object.
     */
    @Override
    public void paint(Graphics g1)
      {
        if (isPrinting() && isPrinterFriendly() && (iconInfo != null))
          {
            // Bright icons are swapped in for this one paint only; the finally restores the normal
            // icons even if painting throws.
            setIcon(iconInfo.getBrightIcon());
            setDisabledIcon(iconInfo.getDisabledBrightIcon());
            try
              {
                super.paint(g1);
              }
            finally
              {
                setIcon(iconInfo.getIcon());
                setDisabledIcon(iconInfo.getDisabledIcon());
              }
          }
        else
          {
            // If the skin changes we need to switch between the dark and bright icons.

            if (iconInfo != null)
              {
                boolean nu = LCProperties.getInstance().isDark();
                if (nu != dark)
                  {
                    dark = nu;
                    // The dark skin uses the dark icons when present, else the bright ones; the
                    // light skin always uses the bright ones.
                    setIcon(dark ? ((iconInfo.darkIcon != null) ? iconInfo.darkIcon : iconInfo.brightIcon) : iconInfo.brightIcon);
                    setDisabledIcon(dark ? ((iconInfo.disabledDarkIcon != null) ? iconInfo.disabledDarkIcon : iconInfo.disabledBrightIcon) : iconInfo.disabledBrightIcon);
                  }
              }

            super.paint(g1);
          }
      }
  }
