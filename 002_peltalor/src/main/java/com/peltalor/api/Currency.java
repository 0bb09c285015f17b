package com.peltalor.api;

/**
 * The currency a tradable is priced in.
 */
public interface Currency {

	/**
	 * The currency code, e.g. "USD".
	 */
	String getCode();
}
