/*
 * Reads the general settings group, where implied prices are shown unless a stored or default
 * value turns them off.
 */
package com.peltalor.generalgui.ui.settings;

/**
 * General settings: whether implied prices are shown.
 */
public class GUIGeneralSettings extends SettingsGroup {

	public static final String IMPLIED_PRICES = "impliedPrices";

	GUIGeneralSettings(GUISettings settings) {
		super(settings, GUISettings.GENERAL_GROUP);
	}

	public boolean isImpliedPrices() {
		return getBoolean(IMPLIED_PRICES, true);
	}
}
