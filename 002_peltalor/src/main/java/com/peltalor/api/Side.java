/*
 * Order side enum that maps each side to an int code and swaps buy and sell for the opposite side.
 */
package com.peltalor.api;

/**
 * The side of an order or fill. The codes are the int side codes of {@link Order}
 * (BUY_ORDER, SELL_ORDER, BUY_OR_SELL_ORDER); CROSS follows them.
 */
public enum Side {
	/**
	 * CROSS takes the literal 3 rather than an Order constant.
	 */
	BUY(Order.BUY_ORDER), SELL(Order.SELL_ORDER), TWO_SIDED(Order.BUY_OR_SELL_ORDER), CROSS(3);

	private final int code;

	Side(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * BUY and SELL swap; a two-sided or cross side has no opposite and stays as it is.
	 */
	public Side opposite() {
		switch (this) {
		case BUY:
			return SELL;
		case SELL:
			return BUY;
		default:
			return this;
		}
	}
}
