/*
 * Describes one depth grouping mode: an int type, language keys for a short and a long label, and
 * caller-supplied full and default column lists.
 */
package com.lanvofen.jmaf.marketdepth;

import com.lanvofen.util.i18n.LanguageManager;

import java.util.List;

public final class MarketDepthGroupingType
{
	private static final LanguageManager languageManager = LanguageManager.getInstance();

	private int type;

	private String displayKey;

	private String longDisplayKey;

	private List fields;

	private List defaultFields;

	public MarketDepthGroupingType(int type, String displayKey, String longDisplayKey, List fields, List defaultFields)
	{
		this.type = type;
		this.displayKey = displayKey;
		this.longDisplayKey = longDisplayKey;
		this.fields = fields;
		this.defaultFields = defaultFields;
	}

	public final int getType()
	{
		return type;
	}

	/**
	 * A null key yields ten spaces instead of null, so toString and list rendering always get a
	 * string.
	 */
	public final String getDisplayValue()
	{
		if (displayKey != null)
			return languageManager.getText(displayKey);
		else
			return "          ";
	}

	/**
	 * Unlike the short label, a null key here returns null.
	 */
	public final String getLongDisplayValue()
	{
		if (longDisplayKey != null)
			return languageManager.getText(longDisplayKey);
		else
			return null;
	}

	public final String toString()
	{
		return getDisplayValue();
	}

	/**
	 * Returns the caller's list itself, so changes made through it are seen by every holder.
	 */
	public final List getFields()
	{
		return fields;
	}

	public final List getDefaultFields()
	{
		return defaultFields;
	}
}
