/*
 * Clears the ResourceBundle cache, so texts are looked up again after a locale change.
 */
package com.peltalor.util;

import java.util.ResourceBundle;

/**
 * Resources cached for the current locale.
 */
public final class Resources {

	private Resources() {
	}

	/**
	 * Drops the cached bundles of this class loader, so the next lookup reads them for the
	 * current default locale.
	 */
	public static void clear() {
		// Only bundles loaded through this class's loader are dropped.
		ResourceBundle.clearCache(Resources.class.getClassLoader());
	}
}
