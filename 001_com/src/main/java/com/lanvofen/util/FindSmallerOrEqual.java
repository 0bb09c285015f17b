/*
 * Declares a binary search whose comparison comes from a subclass through compareAt, so the search
 * serves any sorted indexed data without that data being passed in.
 */
package com.lanvofen.util;

/**
 * Binary search over a range of indexes sorted in ascending order. A subclass compares the element
 * at an index with its target: compareAt returns 1 when the element is smaller than the target, 2
 * when it is greater, 0 when they are equal.
 */
public abstract class FindSmallerOrEqual
{
	protected abstract int compareAt(int index);

	/**
	 * The last index in [low, high] whose element is smaller than or equal to the target, or
	 * low - 1 when every element is greater (also for an empty range).
	 */
	public final int find(int low, int high)
	{
		int result = low - 1;
		while (low <= high)
		{
			// The unsigned shift halves the sum correctly even when low + high overflows int.
			int middle = (low + high) >>> 1;
			int comparison = compareAt(middle);
			if (comparison == 0)
			{
				return middle;
			}
			// Any result other than 0 or 1 is treated as greater. Example: elements 10, 20, 30 at
			// indexes 0..2 with target 25. Middle 1 gives 1, so result becomes 1 and low becomes
			// 2. Middle 2 gives 2, so high becomes 1 and the search returns 1.
			if (comparison == 1)
			{
				result = middle;
				low = middle + 1;
			}
			else
			{
				high = middle - 1;
			}
		}
		return result;
	}
}
