/*
 * Tracks the lowest and highest finite values reported to it.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.Price;

public final class MinMaxFinder
{

	public MinMaxFinder()
	{
		// Both start as NaN (0.0/0.0), so before any update getMin and getMax return NaN.
		min = (0.0D / 0.0D);
		max = (0.0D / 0.0D);
	}

	public final void updateMin(double d)
	{
		// Infinite inputs are skipped, so they never become the minimum or the maximum.
		if(!Double.isInfinite(d))
			min = Price.min(min, d);
	}

	public final void updateMax(double d)
	{
		if(!Double.isInfinite(d))
			max = Price.max(max, d);
	}

	public final double getMin()
	{
		return min;
	}

	public final double getMax()
	{
		return max;
	}

	private double min;
	private double max;
}
