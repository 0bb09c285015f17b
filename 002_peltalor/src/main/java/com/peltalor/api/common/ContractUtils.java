/*
 * Classifies tradables by contract kind: isSpecial is true only for a non-null tradable whose type
 * is DAILY_PROMPTS, so a null tradable gives false.
 */
package com.peltalor.api.common;

import com.peltalor.api.Tradable;

/**
 * Rules about kinds of contract.
 */
public final class ContractUtils {

	private ContractUtils() {
	}

	/**
	 * A special contract is a daily prompt: it has no standing order book of its own, so its price
	 * ladder is centred on the last traded price when no bid or offer is shown.
	 */
	public static boolean isSpecial(Tradable tradable) {
		return tradable != null && tradable.getType() == Tradable.Type.DAILY_PROMPTS;
	}
}
