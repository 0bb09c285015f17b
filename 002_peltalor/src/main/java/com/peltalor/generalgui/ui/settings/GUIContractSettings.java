/*
 * Stores per-contract settings in Preferences under the contract group, one child node per
 * tradable id, and reads each value from the user node first and the defaults node second. Number
 * readers fall back to a default on missing or malformed text. Alarm limits are written together
 * with an enabled flag and read back in bulk by walking the child nodes and resolving each node's
 * saved id through the session's price source.
 */
package com.peltalor.generalgui.ui.settings;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import com.peltalor.api.Price;
import com.peltalor.api.PriceSource;
import com.peltalor.api.Tradable;
import com.peltalor.generalgui.ui.context.SessionContext;

/**
 * Settings per contract, one node per tradable id: the saved (reference) price, commission, the
 * digits shown, the longest editable quantity, and the high, low and volume alarm limits.
 */
public class GUIContractSettings extends SettingsGroup {

	private static final String SAVED_PRICE = "savedPrice";
	/**
	 * Flag keys join a kind with this suffix, so HIGH + ENABLED gives "highEnabled".
	 */
	private static final String HIGH = "high", LOW = "low", VOLUME = "volume", ENABLED = "Enabled";

	public static final int DEFAULT_PRICE_DIGITS = 0;
	public static final int DEFAULT_QUANTITY_DIGITS = 0;
	public static final int DEFAULT_MAX_EDIT_LENGTH = 6;

	GUIContractSettings(GUISettings settings) {
		super(settings, GUISettings.CONTRACT_GROUP);
	}

	private static String nodeName(String id) {
		// Preferences uses '/' as its path separator, so an id like "A/B" is stored under "A_B".
		return id.replace('/', '_');
	}

	private Preferences node(Tradable tradable) {
		Preferences n = node().node(nodeName(tradable.getId()));
		// The raw id is written so limits() can recover it, since the node name has lost its
		// slashes.
		n.put("id", tradable.getId());
		return n;
	}

	private String value(Tradable tradable, String key) {
		if (tradable == null)
			return null;
		String v = node().node(nodeName(tradable.getId())).get(key, null);
		// Falls back to the same-named node under the contract group of the defaults node, when
		// there is one.
		if (v == null && settings.getDefaultsNode() != null)
			v = settings.getDefaultsNode().node(GUISettings.CONTRACT_GROUP).node(nodeName(tradable.getId())).get(key, null);
		return v;
	}

	private int intValue(Tradable tradable, String key, int def) {
		String v = value(tradable, key);
		try {
			// Missing or unparsable text, such as "abc", gives def.
			return v == null ? def : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The price saved for the tradable, as text; null when none is saved.
	 */
	public String get(Tradable tradable) {
		return value(tradable, SAVED_PRICE);
	}

	public double getCommissionRate(Tradable tradable) {
		String v = value(tradable, "commission");
		try {
			// A missing or unparsable commission reads as zero.
			return v == null ? 0 : Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Digits of the price shown in narrow columns (0 = all); without a setting, useDefault gives
	 * the default and otherwise -1.
	 */
	public int getPriceDigits(Tradable tradable, boolean useDefault) {
		// The -1 lets a caller tell an absent setting from a stored zero.
		return intValue(tradable, "priceDigits", useDefault ? DEFAULT_PRICE_DIGITS : -1);
	}

	public int getQuantityDigits(Tradable tradable, boolean useDefault) {
		return intValue(tradable, "quantityDigits", useDefault ? DEFAULT_QUANTITY_DIGITS : -1);
	}

	public int getMaxEditLength(Tradable tradable, boolean useDefault) {
		return intValue(tradable, "maxEditLength", useDefault ? DEFAULT_MAX_EDIT_LENGTH : -1);
	}

	public boolean isHighEnabled(Tradable tradable) {
		// A missing flag parses as false, so a limit stored without a flag is off.
		return Boolean.parseBoolean(value(tradable, HIGH + ENABLED));
	}

	public boolean isLowEnabled(Tradable tradable) {
		return Boolean.parseBoolean(value(tradable, LOW + ENABLED));
	}

	public boolean isVolumeEnabled(Tradable tradable) {
		return Boolean.parseBoolean(value(tradable, VOLUME + ENABLED));
	}

	/**
	 * A null limit removes it.
	 */
	public void setHighLimit(Tradable tradable, Price limit, boolean enabled) {
		setLimit(tradable, HIGH, limit == null ? null : limit.getPrice(), enabled);
	}

	public void setLowLimit(Tradable tradable, Price limit, boolean enabled) {
		setLimit(tradable, LOW, limit == null ? null : limit.getPrice(), enabled);
	}

	public void setVolumeLimit(Tradable tradable, Integer limit, boolean enabled) {
		setLimit(tradable, VOLUME, limit == null ? null : limit.toString(), enabled);
	}

	private void setLimit(Tradable tradable, String kind, String value, boolean enabled) {
		Preferences n = node(tradable);
		// A null value removes both the limit and its flag; otherwise both are stored.
		if (value == null) {
			n.remove(kind);
			n.remove(kind + ENABLED);
		} else {
			n.put(kind, value);
			n.putBoolean(kind + ENABLED, enabled);
		}
	}

	public Map<Tradable, Price> getHighLimits() {
		return priceLimits(HIGH);
	}

	public Map<Tradable, Price> getLowLimits() {
		return priceLimits(LOW);
	}

	public Map<Tradable, Integer> getVolumeLimits() {
		Map<Tradable, Integer> result = new HashMap<Tradable, Integer>();
		for (Map.Entry<Tradable, String> e : limits(VOLUME).entrySet()) {
			try {
				// A stored volume that is not an integer is skipped.
				result.put(e.getKey(), Integer.valueOf(e.getValue()));
			} catch (NumberFormatException ignored) {
			}
		}
		return result;
	}

	private Map<Tradable, Price> priceLimits(String kind) {
		Map<Tradable, Price> result = new HashMap<Tradable, Price>();
		for (Map.Entry<Tradable, String> e : limits(kind).entrySet()) {
			// A tradable without a tick table, or a null parse result, adds no entry.
			Price p = e.getKey().getTickTable() == null ? null : e.getKey().getTickTable().parse(e.getValue());
			if (p != null)
				result.put(e.getKey(), p);
		}
		return result;
	}

	/**
	 * The stored limits of the kind, for the tradables the session knows.
	 */
	private Map<Tradable, String> limits(String kind) {
		Map<Tradable, String> result = new HashMap<Tradable, String>();
		PriceSource source = SessionContext.getInstance().getSession().getPriceSource();
		try {
			// A backing-store error ends the walk, and whatever was collected so far is returned.
			for (String child : node().childrenNames()) {
				String value = node().node(child).get(kind, null);
				if (value == null)
					continue;
				// The saved id is used, falling back to the node name; tradables the price source
				// does not know, or a missing price source, leave the entry out.
				Tradable t = source == null ? null : source.getTradable(node().node(child).get("id", child));
				if (t != null)
					result.put(t, value);
			}
		} catch (BackingStoreException ignored) {
		}
		return result;
	}
}
