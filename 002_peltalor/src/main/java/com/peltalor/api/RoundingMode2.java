/*
 * Tick rounding modes; fromValue maps an ordinal back to its mode, e.g. 1 gives ROUND_UP while 7
 * or -1 falls back to ROUND_NEAREST.
 */
package com.peltalor.api;

/**
 * How a value that falls between two ticks is moved onto a tick.
 */
public enum RoundingMode2 {
	ROUND_NEAREST, ROUND_UP, ROUND_DOWN;

	/**
	 * The mode with the given ordinal value; out of range values give ROUND_NEAREST.
	 */
	public static RoundingMode2 fromValue(int value) {
		RoundingMode2[] all = values();
		return (value >= 0 && value < all.length) ? all[value] : ROUND_NEAREST;
	}
}
