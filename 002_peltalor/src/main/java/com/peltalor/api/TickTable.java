/*
 * Tick rules that turn text or doubles into prices on valid ticks, shift by tick counts and find a
 * related table through lookup.
 */
package com.peltalor.api;

/**
 * The ticks a price may take: the tick size per price band, the number of decimals shown, and an
 * alternate (finer) table.
 */
public interface TickTable {

	int getDecimals();

	TickTable getAlternate();

	/**
	 * The price the text stands for, or null if it is no valid price of this table.
	 */
	Price parse(String text);

	/**
	 * The value moved onto a tick of this table by the rounding mode.
	 */
	Price toPrice(double value, RoundingMode2 rounding);

	/**
	 * As {@link #toPrice(double, RoundingMode2)}, the price carrying the given volume.
	 */
	Price toPrice(double value, int volume, RoundingMode2 rounding);

	/**
	 * Default alias that passes value, volume and rounding straight to the three-argument toPrice,
	 * so implementations need not override it.
	 */
	default Price roundTo(double value, int volume, RoundingMode2 rounding) {
		return toPrice(value, volume, rounding);
	}

	/**
	 * The price the given number of ticks away from zero.
	 */
	Price shift(double ticks);

	/**
	 * The table for a tick base and a price (or tick value), among the tables this one belongs to;
	 * null if there is none.
	 */
	TickTable lookup(int tickBase, double value);
}
