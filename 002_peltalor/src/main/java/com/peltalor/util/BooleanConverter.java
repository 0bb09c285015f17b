/*
 * true gives YES and false gives NO; there is no other result.
 */
package com.peltalor.util;

/**
 * Turns a boolean into the flag that order messages carry; the same conversion as
 * BooleanFlag.fromBoolean.
 */
public final class BooleanConverter {

	private BooleanConverter() {
	}

	public static BooleanFlag convert(boolean value) {
		return BooleanFlag.fromBoolean(value);
	}
}
