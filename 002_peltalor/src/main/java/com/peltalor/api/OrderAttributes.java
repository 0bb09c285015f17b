/*
 * A reason with all six values null, for actions the program starts itself.
 */
package com.peltalor.api;

/**
 * An action on an order asked for by the program itself: no client order id, price injection
 * model or MiFID II data of its own.
 */
public class OrderAttributes extends OrderActionReason {

	public OrderAttributes() {
		super(null, null, null, null, null, null);
	}
}
