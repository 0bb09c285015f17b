/*
 * Sorts Price keys highest first by calling Price.compareTo with the arguments swapped; the casts
 * fail on any argument that is not a Price.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.Price;

import java.util.Comparator;

public class DescendingPriceComparator implements Comparator
{
	public int compareDescending(Price price1, Price price2)
	{
		return price2.compareTo(price1);
	}

	public int compare(Object price1, Object price2)
	{
		return compareDescending((Price)price1, (Price)price2);
	}
}
