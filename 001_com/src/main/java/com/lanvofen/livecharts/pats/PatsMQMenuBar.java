/*
 * Customizes the inherited menu bar: the tools menu gets fixed groups of items divided by
 * separators, and the close permission is turned off.
 */
package com.lanvofen.livecharts.pats;

import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.common.MQMenuBar;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.LCUtil;

public class PatsMQMenuBar extends MQMenuBar {
    public PatsMQMenuBar(MonsoonApplet applet) {
        super(applet);
    }

    @Override
    protected boolean getPermissionAllowClose() {
        return false;
    }

    @Override
    protected final void addToolsMenuItems(MQMenuBar.MonsoonMenu toolsMenu) {
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_SYMSEARCH));
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_MESSAGES));
        toolsMenu.addSeparator();
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_VIEWALERTS));
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_VIEWALERTLOGS));
        toolsMenu.addSeparator();
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_CACHING));
        // The log entry and its own separator appear only in debug mode; otherwise the caching
        // group is followed directly by the separator before preferences.
        if (LCUtil.isDebugMode()) {
            toolsMenu.addSeparator();
            toolsMenu.add(createMenuItem(ActionInfo.GENERAL_LOG));
        }
        toolsMenu.addSeparator();
        toolsMenu.add(createMenuItem(ActionInfo.GENERAL_PREF));
    }
}
