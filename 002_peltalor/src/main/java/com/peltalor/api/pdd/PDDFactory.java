/*
 * Keeps the bundle in a static field, loaded when the class is initialised. reload clears
 * ResourceBundle's cache first, so getBundle reads the resources again, under the current default
 * locale, instead of returning the cached instance.
 */
package com.peltalor.api.pdd;

import java.util.ResourceBundle;

/**
 * Texts of the PDD price feed pieces, read from the API's resource bundle.
 */
public class PDDFactory {

	private static final String BUNDLE = "com.peltalor.api.api_resources";

	private static ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE);

	private PDDFactory() {
	}

	/**
	 * Reads the texts again, e.g. after the locale changed.
	 */
	public static synchronized void reload() {
		ResourceBundle.clearCache();
		bundle = ResourceBundle.getBundle(BUNDLE);
	}
}
