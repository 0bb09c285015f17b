/*
 * Static tables that map an int grouping type, keys 0 to 6, to the full list of selectable depth
 * columns and to the subset shown by default. The static initializer fills both maps once.
 * getFields and getDefaultFields look up the type and return a new empty ArrayList for any key not
 * filled in. The stored lists come from Arrays.asList, so they are fixed-size and shared by all
 * callers: add or remove throws UnsupportedOperationException, and set changes the table for
 * everyone. Every set uses priceField rather than bidField or askField;
 * MarketDepthFields.expandFields performs that split.
 */
package com.lanvofen.jmaf.marketdepth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MarketDepthFieldSets
{
	/**
	 * Equals one more than the highest type key, 6, filled in below.
	 */
	public static int maxFieldSet = 7;

	/**
	 * Keys are Integer objects from autoboxing, so lookups with an int type box to equal keys and
	 * match.
	 */
	private static Map defaultFieldsByType = new HashMap();

	private static Map fieldsByType;

	static
	{
		fieldsByType = new HashMap();
		// Types 0, 1, 3, 4 and 6 share the same five columns, held in separate list instances.
		fieldsByType.put(0, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.priceField, MarketDepthFields.sizeField,
		  MarketDepthFields.timeField, MarketDepthFields.dateField}));
		// Type 2 is the only set with orderIdField and exchangeIdField, giving seven columns.
		fieldsByType.put(2, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.orderIdField, MarketDepthFields.priceField,
		  MarketDepthFields.sizeField, MarketDepthFields.timeField, MarketDepthFields.dateField,
		  MarketDepthFields.exchangeIdField}));
		fieldsByType.put(1, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.priceField, MarketDepthFields.sizeField, MarketDepthFields.timeField,
		  MarketDepthFields.dateField}));
		fieldsByType.put(3, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.priceField, MarketDepthFields.sizeField, MarketDepthFields.timeField,
		  MarketDepthFields.dateField}));
		fieldsByType.put(4, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.priceField, MarketDepthFields.sizeField, MarketDepthFields.timeField,
		  MarketDepthFields.dateField}));
		// Type 5 swaps time and date for ordersField, which only MarketDepthMBBData answers with a
		// value.
		fieldsByType.put(5, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.ordersField, MarketDepthFields.priceField, MarketDepthFields.sizeField}));
		fieldsByType.put(6, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.priceField, MarketDepthFields.sizeField, MarketDepthFields.timeField,
		  MarketDepthFields.dateField}));
		// Each default set is the full set without dateField. For type 5 the full set has no date,
		// so its default equals its full set.
		defaultFieldsByType.put(0, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.priceField, MarketDepthFields.sizeField, MarketDepthFields.timeField}));
		defaultFieldsByType.put(2, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.priceField, MarketDepthFields.sizeField, MarketDepthFields.timeField}));
		defaultFieldsByType.put(1, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.priceField, MarketDepthFields.sizeField, MarketDepthFields.timeField}));
		defaultFieldsByType.put(3, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.priceField, MarketDepthFields.sizeField, MarketDepthFields.timeField}));
		defaultFieldsByType.put(4, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.priceField, MarketDepthFields.sizeField, MarketDepthFields.timeField}));
		defaultFieldsByType.put(5, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.ordersField, MarketDepthFields.priceField, MarketDepthFields.sizeField}));
		defaultFieldsByType.put(6, Arrays.asList(new MarketDepthField[]{
		  MarketDepthFields.mmidField, MarketDepthFields.priceField, MarketDepthFields.sizeField, MarketDepthFields.timeField}));
	}

	/**
	 * An unknown type, for example 9, gets a fresh empty list, so callers need no null check.
	 */
	public static List getFields(int type)
	{
		List fields;

		if ((fields = (List)fieldsByType.get(type)) == null)
			return new ArrayList(0);
		else
			return fields;
	}

	/**
	 * Follows the same lookup and empty-list fallback as getFields.
	 */
	public static List getDefaultFields(int type)
	{
		List fields;

		if ((fields = (List)defaultFieldsByType.get(type)) == null)
			return new ArrayList(0);
		else
			return fields;
	}
}
