/*
 * Sorts Price keys lowest first by delegating to Price.compareTo; the casts fail on any argument
 * that is not a Price.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.Price;

import java.util.Comparator;

public class AscendingPriceComparator implements Comparator
{
	public int compareAscending(Price price1, Price price2)
	{
		return price1.compareTo(price2);
	}

	public int compare(Object price1, Object price2)
	{
		return compareAscending((Price)price1, (Price)price2);
	}
}
