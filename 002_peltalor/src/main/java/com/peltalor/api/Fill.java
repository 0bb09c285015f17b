/*
 * Adds side, lots, fill type and placing user to a position adjustment.
 */
package com.peltalor.api;

/**
 * A fill of an order (or a fill reported without one).
 */
public interface Fill extends PositionAdjustment {

	Side getBuySell();

	int getLots();

	FillType getFillType();

	/**
	 * The user who placed the filled order.
	 */
	String getUserName();
}
