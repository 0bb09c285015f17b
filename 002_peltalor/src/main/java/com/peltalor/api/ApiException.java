/*
 * A checked failure of an API call, carrying only a message.
 */
package com.peltalor.api;

public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApiException(String message) {
		super(message);
	}
}
