/*
 * A checked exception for a refused order request. It pairs the message with a Type, so callers
 * can branch on getType() instead of parsing the text.
 */
package com.peltalor.api;

/**
 * An order request that was refused before or by the host. The type tells the refusals that a
 * caller may handle apart; plain refusals are of type GENERAL.
 */
public class OrderException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Type {
		GENERAL, PRICE_COLLER_LIMIT_REACHED, ORDER_THROTTLING_LIMIT_REACHED, USER_CANNOT_TRADE, NO_ACCOUNT,
		VIEW_ONLY_TRADER, MISSING_CURRENCY
	}

	private final Type type;

	/**
	 * A refusal built from a message alone is classed GENERAL. The two-argument constructor stores
	 * whatever type it is given, null included.
	 */
	public OrderException(String message) {
		this(message, Type.GENERAL);
	}

	public OrderException(String message, Type type) {
		super(message);
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
