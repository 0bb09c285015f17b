/*
 * Reads one confirmation flag per order kind from the trading group.
 */
package com.peltalor.generalgui.ui.settings;

/**
 * Trading settings: which kinds of order need a confirmation before they are sent (kind 0 is a
 * plain order from a click).
 */
public class GUITradingSettings extends SettingsGroup {

	public static final String CONFIRM = "confirm.";

	GUITradingSettings(GUISettings settings) {
		super(settings, GUISettings.TRADING_GROUP);
	}

	/**
	 * The key is the prefix plus the kind, so kind 0 reads "confirm.0"; a key set nowhere means no
	 * confirmation.
	 */
	public boolean isConfirmRequired(int orderKind) {
		return getBoolean(CONFIRM + orderKind, false);
	}
}
