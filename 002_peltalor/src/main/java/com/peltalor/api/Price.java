/*
 * An immutable tick price. The getters expose value, volume, ticks, type, origin and several text
 * forms, and the move methods return new Price objects. Ordering comes from Comparable, and
 * compareValue is the variant that looks at values only.
 */
package com.peltalor.api;

/**
 * A price of a tradable, on the tradable's ticks, with the volume quoted at it.
 * <p>
 * Prices are values: the moving operations return new prices. {@link #step(int)} moves by whole
 * ticks of the tick table (whose size may change with the price level), {@link #offset(int)} and
 * {@link #shift(int)} by a number of ticks from this price. {@link #ticksFrom(Price)} counts the
 * ticks between two prices.
 */
public interface Price extends Comparable<Price> {

	/**
	 * The value as a number.
	 */
	double getValue();

	/**
	 * True unless the price is empty (no value quoted).
	 */
	boolean hasValue();

	int getVolume();

	int getTicks();

	/**
	 * The kind of price (e.g. limit, stop); see {@link #withPriceType(int)}.
	 */
	int getPriceType();

	/**
	 * Where the price came from (the feed's origin code).
	 */
	int getOrigin();

	boolean isImplied();

	/**
	 * True for the "at market" price, which has no value of its own.
	 */
	boolean isMarket();

	/**
	 * True if the value lies exactly on a tick of the price's tick table.
	 */
	boolean isTickAligned();

	/**
	 * The value in the canonical text form the host and feeds use.
	 */
	String getPrice();

	String getPriceString();

	String asText();

	String getKey();

	String toDisplayString();

	String getDisplayString();

	String getDisplayValue();

	String format(boolean full, boolean brief);

	Price copy();

	Price withPriceType(int priceType);

	Price step(int ticks);

	/**
	 * This overload takes the volume as a double, while getVolume returns an int.
	 */
	Price step(int ticks, double volume);

	Price offset(int ticks);

	Price shift(int ticks);

	int ticksFrom(Price other);

	/**
	 * Compares the values only, ignoring volume and type.
	 */
	int compareValue(Price other);
}
