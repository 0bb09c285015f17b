/*
 * A checked exception that carries only a message text.
 */
package com.peltalor.api;

public class PasswordValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public PasswordValidationException(String message) {
		super(message);
	}
}
