/*
 * Orders position adjustments by timestamp, then host receive time, then id, with nulls placed
 * first at every step.
 */
package com.peltalor.api.common;

import com.peltalor.api.PositionAdjustment;

import java.util.Comparator;

public class TradeComparator implements Comparator {

	@Override
	public int compare(Object obj1, Object obj2) {
		return compareTrades((PositionAdjustment) obj1, (PositionAdjustment) obj2);
	}
	
	public int compareTrades(PositionAdjustment at1, PositionAdjustment at2) {
		// A null adjustment sorts before a non-null one; if both are non-null, the fields decide.
		int c = TradeComparator.compareNullable(at1, at2);
		if (c == 0) {
			c = TradeComparator.compareComparable(at1.getTimestamp(), at2.getTimestamp());
		}
		if (c == 0) {
			c = TradeComparator.compareComparable(at1.getTimeHostReceived(), at2.getTimeHostReceived());
		}
		if (c == 0) {
			c = TradeComparator.compareComparable(at1.getId(), at2.getId());
		}
		return c;
	}
	
	/**
	 * Returns 0 both when both are null and when both are non-null, so callers fall through to the
	 * next comparison.
	 */
	private static int compareNullable(Object a, Object b) {
		if (a == null && b != null)
			return -1;
		else if (a != null && b == null)
			return 1;
		else
			return 0;
	}

	/**
	 * Only a non-null pair reaches a.compareTo(b), so nulls never reach compareTo.
	 */
	private static int compareComparable(Comparable a, Comparable b) {
		int c = TradeComparator.compareNullable(a, b);
		// two nulls compare as equal
		if (c == 0 && a != null)
			c = a.compareTo(b);
		return c;
	}
	
}
