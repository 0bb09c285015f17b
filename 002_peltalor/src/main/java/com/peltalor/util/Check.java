/*
 * notNull returns whatever Preconditions.checkNotNull returns for the same value and message.
 */
package com.peltalor.util;

/**
 * Older name of the argument checks in Preconditions.
 */
public final class Check {

	private Check() {
	}

	public static <T> T notNull(T value, String message) {
		return Preconditions.checkNotNull(value, message);
	}
}
