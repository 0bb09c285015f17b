/*
 * Each listed field adds one to an OrderType's required counts, and PRICE and PRICE2 both count as
 * prices.
 */
package com.peltalor.api;

/**
 * A value that an order type needs on its orders.
 */
public enum OrderField {
	PRICE, PRICE2, DATE, VOLUME
}
