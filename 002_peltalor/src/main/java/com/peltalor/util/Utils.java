/*
 * Static helpers that work on their arguments or on start-up settings. All the font decisions come
 * down to isLargeFontEnabled, which combines Settings and FontUtils.
 */
package com.peltalor.util;

import com.peltalor.util.font.FontUtils;

/**
 * Small helpers for text, durations, fonts and stop prices.
 */
public final class Utils {

	/** Setting that asks for large, bold fonts. */
	public static final String LARGE_FONT_SETTING = "largeFont";

	private Utils() {
	}

	public static boolean containsLetter(String text) {
		// A null text throws NullPointerException, and an empty one gives false.
		for (int i = 0; i < text.length(); i++) {
			if (Character.isLetter(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsDigit(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (Character.isDigit(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A number of seconds as hours, minutes and seconds, leaving out leading zero parts:
	 * 5 gives "5s", 65 gives "1m 5s", 3600 gives "1h 0m 0s".
	 */
	public static String formatDuration(long seconds) {
		// 3725 gives h=1, m=125/60=2 and s=5, so the result is "1h 2m 5s".
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		if (h > 0) {
			return h + "h " + m + "m " + s + "s";
		}
		if (m > 0) {
			return m + "m " + s + "s";
		}
		return s + "s";
	}

	/**
	 * Large fonts are used when the setting asks for them or on a 4K display.
	 */
	public static boolean isLargeFontEnabled() {
		// An unset setting is null and parseBoolean(null) is false, so only the screen can switch
		// large fonts on then. "TRUE" counts, because parseBoolean ignores case.
		return Boolean.parseBoolean(Settings.get(LARGE_FONT_SETTING)) || FontUtils.is4kDisplay();
	}

	/**
	 * Input fields are bold when large fonts are used.
	 */
	public static boolean useBoldFont() {
		return isLargeFontEnabled();
	}

	/**
	 * Same as useBoldFont.
	 */
	public static boolean useBoldFonts() {
		return useBoldFont();
	}

	/**
	 * The side of the market a stop price is watched on, from the price's type: 0 is the bid,
	 * 1 the offer, any other type the last traded price.
	 */
	public static String toStopType(int priceType) {
		switch (priceType) {
		case 0:
			return "BID";
		case 1:
			return "OFFER";
		default:
			return "LAST";
		}
	}
}
