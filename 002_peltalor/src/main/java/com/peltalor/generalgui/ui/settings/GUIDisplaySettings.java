/*
 * Reads display options from the display settings group. Numbered colours are looked up in a
 * "Colors" node of the user settings, then in the defaults, then in a built-in table.
 */
package com.peltalor.generalgui.ui.settings;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Display settings: numbered colours, the ladder page size and how prices and positions are
 * shown.
 */
public class GUIDisplaySettings extends SettingsGroup {

	public static final int SELL_BACKGROUND = 143, SELL_FOREGROUND = 144, BUY_BACKGROUND = 145, BUY_FOREGROUND = 146;
	public static final String COLORS = "Colors";

	/**
	 * Built-in colours for the four buy and sell ids; any other id with no stored value comes back
	 * grey.
	 */
	private static final Map<Integer, Color> DEFAULT_COLORS = new HashMap<Integer, Color>();
	static {
		DEFAULT_COLORS.put(SELL_BACKGROUND, new Color(255, 200, 200));
		DEFAULT_COLORS.put(SELL_FOREGROUND, new Color(160, 0, 0));
		DEFAULT_COLORS.put(BUY_BACKGROUND, new Color(200, 210, 255));
		DEFAULT_COLORS.put(BUY_FOREGROUND, new Color(0, 0, 160));
	}

	GUIDisplaySettings(GUISettings settings) {
		super(settings, GUISettings.DISPLAY_GROUP);
	}

	/**
	 * The colour numbered id: as stored with GUISettings.setColor(id, "Colors", ...), else the
	 * built-in default, else grey.
	 */
	public Color getColor(int id) {
		String key = String.valueOf(id);
		String v = settings.getSettingsNode().node(COLORS).get(key, null);
		// Unlike the other options, colours are read from the settings node itself rather than
		// from this group's node.
		if (v == null && settings.getDefaultsNode() != null)
			v = settings.getDefaultsNode().node(COLORS).get(key, null);
		if (v != null) {
			try {
				// The text is an int that includes alpha, so "-65536" is 0xFFFF0000, opaque red.
				return new Color(Integer.parseInt(v), true);
			} catch (NumberFormatException ignored) {
			}
		}
		Color c = DEFAULT_COLORS.get(id);
		return c != null ? c : Color.GRAY;
	}

	/** Rows a ladder moves by one page. */
	public int getPageSize() {
		return getInt("pageSize", 10);
	}

	/** Price.format "full" flag. */
	public boolean getPriceFormat() {
		return getBoolean("priceFormatFull", true);
	}

	/** Price.format "brief" flag. */
	public boolean getPriceFormatOptions() {
		return getBoolean("priceFormatBrief", false);
	}

	/** Off unless set: the ladders then show the orders of the account's own position. */
	public boolean isPositionNetted() {
		return getBoolean("positionNetted", false);
	}

	public boolean isShowFractions() {
		return getBoolean("showFractions", false);
	}

	public boolean isSpreadPriceEnabled() {
		return getBoolean("spreadPrice", false);
	}
}
