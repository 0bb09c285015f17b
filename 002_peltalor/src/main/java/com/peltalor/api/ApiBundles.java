/*
 * Static helper for the API's message bundles; the private constructor means it is never
 * instantiated.
 */
package com.peltalor.api;

import java.util.ResourceBundle;

/**
 * The message bundles of the API.
 */
public final class ApiBundles {

	private ApiBundles() {
	}

	/**
	 * Drops the cached bundles so that they are read again in the current locale.
	 */
	public static void reload() {
		// Clears every bundle cached through this class loader, not only the API's own.
		ResourceBundle.clearCache(ApiBundles.class.getClassLoader());
	}
}
