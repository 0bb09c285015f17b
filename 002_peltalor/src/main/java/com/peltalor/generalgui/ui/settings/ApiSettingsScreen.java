/*
 * Settings screen that shows each given Configurable's component and forwards load, commit, abort
 * and reset calls to those settings.
 */
package com.peltalor.generalgui.ui.settings;

import com.peltalor.api.Configurable;

import java.util.List;

import org.apache.log4j.Logger;

public class ApiSettingsScreen extends SettingsScreen {

    protected static final Logger logger = Logger.getLogger(ApiSettingsScreen.class);

    public ApiSettingsScreen(java.util.List<Configurable> apiSettings) {
	for (final Configurable setting : apiSettings) {
	    add(setting.getComponent());
	    addSetting(setting);
	}
    }

    /**
     * Runs from the superclass constructor, before this constructor's loop adds the settings.
     */
    @Override
    public void init() {
	// No children for this class
    }    
}
