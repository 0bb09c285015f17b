/*
 * Keeps one resource bundle in a static field that any thread may replace.
 */
package com.peltalor.util.translation;

import java.util.ResourceBundle;

/**
 * Holds the bundle of translated words for the chosen language.
 */
public final class Translations {

	/**
	 * volatile, so a bundle set on one thread is seen by reads on other threads.
	 */
	private static volatile ResourceBundle bundle;

	private Translations() {
	}

	public static void setBundle(ResourceBundle newBundle) {
		bundle = newBundle;
	}
}
