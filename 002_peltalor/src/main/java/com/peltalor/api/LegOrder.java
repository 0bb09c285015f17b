/*
 * Links a strategy leg's order to its strategy data and its tradable.
 */
package com.peltalor.api;

/**
 * The order on one leg of a strategy order.
 */
public interface LegOrder {

	Order getOrder();

	OrderData getStrategy();

	Tradable getTradable();
}
