/*
 * Enum whose only constant, MANUAL, carries the character 'M' returned by getCode.
 */
package com.peltalor.api;

/**
 * How the price of an order was injected; the code is what is sent to the host.
 */
public enum PriceInjectionModel {
	MANUAL('M');

	private final char code;

	PriceInjectionModel(char code) {
		this.code = code;
	}

	public char getCode() {
		return code;
	}
}
