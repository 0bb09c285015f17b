/*
 * Provides a fail-fast null check that hands back its argument.
 */
package com.peltalor.util;

/**
 * Argument checks that fail fast.
 */
public final class Preconditions {

	private Preconditions() {
	}

	/**
	 * Returns the value when it is not null; otherwise throws a NullPointerException with the
	 * message.
	 */
	public static <T> T checkNotNull(T value, String message) {
		if (value == null) {
			throw new NullPointerException(message);
		}
		// Returning the value lets a caller check and assign in one statement, as in this.x =
		// checkNotNull(x, "x").
		return value;
	}
}
