package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.defaultproperties.DefaultProperties;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.util.struct.LCSessionProperties;

/**
 * Default factory with no external data. createPanel and getDefaultProperties return null, so
 * check isExternalDataPanelAvailable (always false here) before using them.
 */
public class ExternalDataPanelFactory {

    public ExternalDataPanelFactory() {
    }

    public ExternalDataPanel createPanel(DefaultProperties properties) {
        return null;
    }

    public void addDialogOptions(CommonDialog dlg, DefaultProperties properties) {
    }

    public void addGridOptions(CommonDialog dlg, GridPanel grid, int startrow, DefaultProperties properties) {
    }

    public DefaultProperties getDefaultProperties() {
        return null;
    }

    public LCSessionProperties toSessionProperties(DefaultProperties copyFrom) {
        // Returns an empty set rather than null.
        return new LCSessionProperties();
    }

    public void copyProperties(LCSessionProperties copyFrom, DefaultProperties copyTo) {
    }

    // Names the callers use for the methods above.

    public final void addExternalDataSection(CommonDialog dlg, GridPanel grid, int startrow, DefaultProperties properties) {
        addGridOptions(dlg, grid, startrow, properties);
    }

    /**
     * Takes the values of the options a factory added to the dialog into the properties; without
     * external data there are none.
     */
    public void applyExternalDataSection(CommonDialog dlg, DefaultProperties properties) {
    }

    public boolean isExternalDataPanelAvailable() {
        return false;
    }
}
