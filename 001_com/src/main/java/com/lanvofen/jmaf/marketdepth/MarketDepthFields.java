/*
 * Defines the shared MarketDepthField constants, compared by identity elsewhere, and helpers that
 * convert between one-sided column lists and a two-sided bid/ask layout. fieldByName resolves a
 * column name to its constant. expandFields doubles a list into a bid half followed by an ask
 * half, and collapseFields reverses it by reading only the first half.
 */
package com.lanvofen.jmaf.marketdepth;

import java.util.Collection;

public final class MarketDepthFields
{
	public static MarketDepthField mmidField =
		new MarketDepthField("MMID", "comp.mardep.mmid", 2);

	public static MarketDepthField bidField =
		new MarketDepthField("Bid", "common.bid", 4);

	public static MarketDepthField askField =
		new MarketDepthField("Ask", "common.ask", 4);

	public static MarketDepthField sizeField =
		new MarketDepthField("Size", "common.size", 4);

	public static MarketDepthField timeField =
		new MarketDepthField("Time", "common.time", 4);

	public static MarketDepthField dateField =
		new MarketDepthField("Date", "common.date", 4);

	public static MarketDepthField orderIdField =
		new MarketDepthField("OrderId", "comp.mardep.orderid", 4);

	public static MarketDepthField priceField =
		new MarketDepthField("Price", "common.price", 4);

	public static MarketDepthField ordersField =
		new MarketDepthField("Orders", "comp.mardep.orders", 4);

	public static MarketDepthField exchangeIdField =
		new MarketDepthField("ExchangeId", "comp.mardep.exchid", 2);

	public static MarketDepthField typeField =
		new MarketDepthField("Type", "common.type", 0);

	/**
	 * bidField and askField are left out, so fieldByName returns null for their names.
	 */
	private static final MarketDepthField[] standardFields =
	{
		mmidField, orderIdField, priceField, sizeField, timeField, dateField,
		ordersField, exchangeIdField
	};

	/**
	 * The name is trimmed first, so a null name throws NullPointerException. typeField needs an
	 * exact-case match; the standard fields match in any case. For example, " mmid " returns
	 * mmidField, "type" returns null, and "Type" returns typeField.
	 */
	public static MarketDepthField fieldByName(String name)
	{
		name = name.trim();
		if (typeField.getName().equals(name))
			return typeField;
		for (MarketDepthField field : standardFields)
		{
			if (field.getName().equalsIgnoreCase(name))
				return field;
		}
		return null;
	}

	/**
	 * Output has twice the input length: slot i holds the bid-side column and slot i + size the
	 * ask-side column, and priceField splits into bidField and askField. For example, [mmid,
	 * price, size] becomes [mmid, bid, size, mmid, ask, size]. The collection must not change size
	 * during the loop, because size() sets both the array length and the ask offset.
	 */
	public static MarketDepthField[] expandFields(Collection fields)
	{
		MarketDepthField[] expandedFields = new MarketDepthField[fields.size() << 1];
		int i = 0;
		for (Object field : fields)
		{
			MarketDepthField dataField = (MarketDepthField)field;
			if (dataField == priceField)
			{
				expandedFields[i] = bidField;
				expandedFields[i + fields.size()] = askField;
			}
			else
			{
				expandedFields[i] = dataField;
				expandedFields[i + fields.size()] = dataField;
			}
			i++;
		}
		return expandedFields;
	}

	/**
	 * Array form of the same expansion, with fields.length as the ask offset.
	 */
	public static MarketDepthField[] expandFields(MarketDepthField[] fields)
	{
		MarketDepthField[] expandedFields = new MarketDepthField[fields.length << 1];
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i] == priceField)
			{
				expandedFields[i] = bidField;
				expandedFields[i + fields.length] = askField;
			}
			else
			{
				expandedFields[i] = fields[i];
				expandedFields[i + fields.length] = fields[i];
			}
		}
		return expandedFields;
	}

	/**
	 * Reads only the first half and maps bidField or askField back to priceField. With an odd
	 * length, integer division drops the last element.
	 */
	public static MarketDepthField[] collapseFields(MarketDepthField[] fields)
	{
		MarketDepthField[] collapsedFields = new MarketDepthField[fields.length / 2];
		for (int i = 0; i < fields.length / 2; i++)
		{
			if ((fields[i] == bidField) || (fields[i] == askField))
				collapsedFields[i] = priceField;
			else
				collapsedFields[i] = fields[i];
		}
		return collapsedFields;
	}
}
