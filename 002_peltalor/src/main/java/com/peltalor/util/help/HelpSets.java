/*
 * Picks the help set resource for the default locale from the class path.
 */
package com.peltalor.util.help;

/**
 * Where the help sets are found on the class path.
 */
public final class HelpSets {

	/** Folder of the help sets on the class path. */
	public static final String FOLDER = "help/";

	private HelpSets() {
	}

	/**
	 * The help set for the default locale: "help/help_&lt;language&gt;.hs" when the class path
	 * has one, else "help/help.hs".
	 */
	public static String defaultHelpSet() {
		// A default language of "de" gives "help/help_de.hs"; only the language counts, not the
		// country.
		String localized = FOLDER + "help_" + java.util.Locale.getDefault().getLanguage() + ".hs";
		// ClassLoader paths take no leading slash, so the folder is relative to the class path
		// root.
		if (HelpSets.class.getClassLoader().getResource(localized) != null) {
			return localized;
		}
		return FOLDER + "help.hs";
	}
}
