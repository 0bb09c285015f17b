/*
 * Looks each key up in the system properties twice, first with the jnlp. prefix and then without;
 * every getter goes through get(String).
 */
package com.peltalor.util;

/**
 * Settings the program is started with, given as system properties. A "jnlp."-prefixed property
 * (as a JNLP launch sets them) wins over the plain one.
 */
public final class Settings {

	private Settings() {
	}

	public static String get(String key) {
		String value = System.getProperty("jnlp." + key);
		// -Djnlp.largeFont=true together with -DlargeFont=false gives "true"; with neither
		// property set the result is null.
		return value != null ? value : System.getProperty(key);
	}

	public static String get(String key, String defaultValue) {
		String value = get(key);
		return value != null ? value : defaultValue;
	}

	public static String getProperty(String key) {
		return get(key);
	}
}
