/*
 * Binds the "System" node of the GUI settings as a group that has no typed getters of its own.
 */
package com.peltalor.generalgui.ui.settings;

/**
 * System settings of the GUI (the "System" group).
 */
public class GUISystemSettings extends SettingsGroup {

	GUISystemSettings(GUISettings settings) {
		super(settings, "System");
	}
}
