/*
 * Lets code walk parents and groups and read type, side and state, whether the node is one order
 * or a group.
 */
package com.peltalor.api;

/**
 * An order in an order tree: an order, or a group of orders (a stop group, a strategy group).
 */
public interface OrderNode {

	String getId();

	OrderNode getParent();

	/**
	 * The group the node belongs to.
	 */
	OrderNode getGroup();

	OrderType getOrderType();

	Side getSide();

	OrderState getState();
}
