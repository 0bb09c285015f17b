/*
 * Lists the waterfall table columns, each with a stable id and a horizontal alignment. The label
 * key is "common." plus the id unless one is given explicitly. Labels are looked up through
 * LanguageManager on every call, so toString follows the current language.
 */
package com.lanvofen.livecharts.waterfall;

import com.lanvofen.util.i18n.LanguageManager;

import javax.swing.SwingConstants;

public enum WaterfallField
{
	SYMBOL("sym", SwingConstants.LEFT),
	DATE("date", SwingConstants.RIGHT),
	TIME("time", SwingConstants.RIGHT),
	PRICE("price", SwingConstants.RIGHT),
	SIZE("size", SwingConstants.RIGHT),
	VALUE("value", SwingConstants.RIGHT),
	EXCH("exch", SwingConstants.LEFT),
	VOLUME("volume", SwingConstants.RIGHT),
	NET_CHANGE("netchange", SwingConstants.RIGHT),
	SEQUENCE_NUMBER("sequencenumber", SwingConstants.RIGHT),
	BUYER_ID("buyerid", SwingConstants.RIGHT),
	SELLER_ID("sellerid", SwingConstants.RIGHT),
	CONDITIONS("conditions", SwingConstants.LEFT),
	;

	private static final LanguageManager languageManager = LanguageManager.getInstance();

	private String id;
	private String labelKey;
	private int alignment;

	WaterfallField( final String id, final String labelKey, final int alignment )
	{
		this.id = id;
		this.labelKey = labelKey;
		this.alignment = alignment;
	}

	WaterfallField( final String id, final int alignment )
	{
		this.id = id;
		// For example, PRICE gets the label key "common.price".
		this.labelKey = "common." + id;
		this.alignment = alignment;
	}

	public final String getId()
	{
		return id;
	}

	public final String getLabel()
	{
		return languageManager.getText( labelKey );
	}

	public final int getAlignment()
	{
		return alignment;
	}

	/**
	 * Does a linear search over all constants and returns null for an unknown or null id rather
	 * than throwing.
	 */
	public static WaterfallField fromId( final String id )
	{
		for ( WaterfallField field : values() )
		{
			if ( field.id.equals( id ) )
				return field;
		}

		return null;
	}

	public final String toString()
	{
		return getLabel();
	}
}
