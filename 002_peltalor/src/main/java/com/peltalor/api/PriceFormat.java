/*
 * Contract for reading, writing and tick-rounding one commodity's prices; adjust is a default that
 * calls createPrice, so an implementation supplies only createPrice for both.
 */
package com.peltalor.api;

/**
 * How the prices of a commodity are written and read (decimal, fractional, scaled ...).
 */
public interface PriceFormat {

	/**
	 * The price the text stands for, or null if it is no valid price.
	 */
	Price parse(String text);

	String format(Price price);

	double getTickSize();

	/**
	 * An equivalent format in its simplest terms.
	 */
	PriceFormat simplify();

	/**
	 * A price of this format for the value, moved onto a tick by the rounding mode.
	 */
	Price createPrice(double value, RoundingMode2 rounding);

	/**
	 * The same as {@link #createPrice(double, RoundingMode2)}.
	 */
	default Price adjust(double value, RoundingMode2 rounding) {
		return createPrice(value, rounding);
	}
}
