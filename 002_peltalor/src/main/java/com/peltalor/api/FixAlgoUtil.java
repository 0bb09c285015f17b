/*
 * Holds the one static check that decides whether an algo value goes on an order; the text is
 * trimmed first, so a value of only spaces counts as blank.
 */
package com.peltalor.api;

/**
 * Rules for the tags of algo orders that are sent to the host as FIX tags.
 */
public final class FixAlgoUtil {

	private FixAlgoUtil() {
	}

	/**
	 * A value is sent only when it has a tag and non-blank value text; a blank optional tag is
	 * left off the order.
	 */
	public static boolean isSendable(AlgoValue<?> value) {
		return value != null && value.getTag() != null && value.getTag().getTag() != null
				&& !value.getValueString().trim().isEmpty();
	}
}
