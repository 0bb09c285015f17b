/*
 * Holds two values that may be null, with equals and hashCode over both, so pairs work as HashMap
 * keys and in contains checks.
 */
package com.lanvofen.util;

/**
 * Two values kept together. Two pairs are equal when both members are equal (FeedSaxHandler
 * compares element names this way).
 */
public class Pair
{
	private final Object a;
	private final Object b;

	public Pair(Object a, Object b)
	{
		this.a = a;
		this.b = b;
	}

	public final Object getA()
	{
		return a;
	}

	public final Object getB()
	{
		return b;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Pair))
		{
			return false;
		}
		Pair other = (Pair) o;
		return (a == null ? other.a == null : a.equals(other.a))
			&& (b == null ? other.b == null : b.equals(other.b));
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, so equal pairs hash alike and null members count as 0. The order
		// of members matters, so (x, y) and (y, x) usually hash differently.
		return (a == null ? 0 : a.hashCode()) * 31 + (b == null ? 0 : b.hashCode());
	}

	@Override
	public String toString()
	{
		return "(" + a + ", " + b + ")";
	}
}
