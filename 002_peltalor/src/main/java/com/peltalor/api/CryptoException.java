/*
 * A checked failure of a cryptographic step, carrying only a message.
 */
package com.peltalor.api;

public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}
}
