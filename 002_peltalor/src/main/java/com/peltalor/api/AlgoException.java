/*
 * Checked exception carrying only a message, thrown when a tag's text gives no valid value.
 */
package com.peltalor.api;

public class AlgoException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlgoException(String message) {
		super(message);
	}
}
