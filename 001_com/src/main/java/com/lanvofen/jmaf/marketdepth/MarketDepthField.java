/*
 * Immutable column descriptor holding an internal name, a language key and an int alignment; the
 * display text is looked up through LanguageManager on each call.
 */
package com.lanvofen.jmaf.marketdepth;

import com.lanvofen.util.i18n.LanguageManager;

public final class MarketDepthField
{
	private static final LanguageManager languageManager = LanguageManager.getInstance();

	private String name;

	private String displayKey;

	private int alignment;

	public MarketDepthField(String name, String displayKey, int alignment)
	{
		this.name = name;
		this.displayKey = displayKey;
		this.alignment = alignment;
	}

	public final String getName()
	{
		return name;
	}

	/**
	 * The text is fetched again on every call, so it follows the current language.
	 */
	public final String getDisplayValue()
	{
		return languageManager.getText(displayKey);
	}

	public final int getAlignment()
	{
		return alignment;
	}

	public final String toString()
	{
		return getDisplayValue();
	}
}
