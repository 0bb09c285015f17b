/*
 * Answers the session's order risk question of whether an order must carry an option delta.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Option;
import com.peltalor.api.Tradable;

/**
 * The order risk checks of a session.
 */
public final class JORMManager {

	private JORMManager() {
	}

	/**
	 * Orders in options carry their delta when the session's risk monitoring (entitlement 36) is
	 * on.
	 */
	public static boolean isOptionDeltaRequired(JSession session, Tradable tradable) {
		// Both conditions must hold: the tradable is an option and the session has feature 36
		// enabled.
		return tradable instanceof Option && session.isFeatureEnabled(36);
	}
}
