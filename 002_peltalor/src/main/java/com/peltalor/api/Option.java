/*
 * An option tradable with its underlying, date code and strike. It gives premium and delta for a
 * number of lots, signed by side.
 */
package com.peltalor.api;

public interface Option extends Tradable {

	Tradable getUnderlying();

	String getDateCode();

	double getStrike();

	/**
	 * The premium of lots options at the price, positive for a buy and negative for a sell.
	 */
	double calculatePremium(double price, int lots, Side side);

	/**
	 * The delta of lots options at the price, signed by the side.
	 */
	double calculateDelta(double price, int lots, Side side);
}
