/*
 * Holds the display and click-action settings of a BamlCommonPad in public fields with fixed
 * defaults. The pad, its properties dialog and its menus read and change these fields, and
 * setProperties and getProperties copy them to and from session properties. Each click action is
 * kept as an enabled flag paired with an action id.
 */
package com.lanvofen.livecharts.cobrand.baml.common;

import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;

import java.awt.Color;
import java.awt.Font;

public class BamlCommonProperties {
    public Font font;
    public Color background, labelBackground, foreground, selectedBackground;
    public boolean alternateRows;
    public int alternateFill;
    public Color alternateBackground, labelAlternateBackground;
    public boolean fitToWindow;
    public boolean gridHorizontal, gridVertical;
    public Color gridColor;
    public int headerView;

    /**
     * Each enabled/action pair is changed together through the setters below. A null double-click
     * action is stored as an empty string by the pad.
     */
    public boolean accountSingleClickEnabled;
    public String accountSingleClickAction;

    public boolean accountDoubleClickEnabled;
    public String accountDoubleClickAction;

    public boolean symbolSingleClickEnabled;
    public String symbolSingleClickAction;

    public boolean symbolDoubleClickEnabled;
    public String symbolDoubleClickAction;

    /**
     * By default, single clicks on account and symbol cells are enabled with the account-link and
     * symbol-link actions. Double clicks are disabled with no action. Alternate-row colors are set
     * but unused until alternateRows is turned on.
     */
    public BamlCommonProperties() {
        font = new Font("Tahoma", Font.PLAIN, 11);
        background = new Color(255, 255, 255);
        labelBackground = new Color(255, 255, 255);
        foreground = new Color(0, 0, 0);
        selectedBackground = new Color(0, 57, 114);
        alternateRows = false;
        alternateFill = 1;
        alternateBackground = new Color(0, 0, 0);
        labelAlternateBackground = new Color(0, 0, 0);
        gridVertical = true;
        gridHorizontal = true;
        gridColor = new Color(192, 192, 192);
        fitToWindow = true;
        headerView = 1;

        accountSingleClickEnabled = true;
        accountSingleClickAction = BamlPadUtils.ActionInfo.accountLink.getId();
        accountDoubleClickEnabled = false;
        accountDoubleClickAction = null;
        symbolSingleClickEnabled = true;
        symbolSingleClickAction = BamlPadUtils.ActionInfo.symLink.getId();
        symbolDoubleClickEnabled = false;
        symbolDoubleClickAction = null;
    }

    /**
     * Sets flag and action together so restored settings never leave a pair half updated.
     */
    public final void setAccountSingleClickAction(boolean enabled, String action) {
        accountSingleClickEnabled = enabled;
        accountSingleClickAction = action;
    }

    public final void setAccountDoubleClickAction(boolean enabled, String action) {
        accountDoubleClickEnabled = enabled;
        accountDoubleClickAction = action;
    }

    public final void setSymbolSingleClickAction(boolean enabled, String action) {
        symbolSingleClickEnabled = enabled;
        symbolSingleClickAction = action;
    }

    public final void setSymbolDoubleClickAction(boolean enabled, String action) {
        symbolDoubleClickEnabled = enabled;
        symbolDoubleClickAction = action;
    }
}
