/*
 * Passes the base name straight to ResourceBundle.getBundle, which falls back to the base bundle
 * when the locale has none of its own.
 */
package com.peltalor.util;

import java.util.ResourceBundle;

/**
 * Loads a resource bundle by its dotted base name for the default locale.
 *
 * @throws java.util.MissingResourceException when no such bundle exists
 */
public final class BundleLoader {

	private BundleLoader() {
	}

	public static ResourceBundle load(String baseName) {
		return ResourceBundle.getBundle(baseName);
	}
}
