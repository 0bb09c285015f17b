/*
 * Decides whether a given tick, from its provider, is kept.
 */
package com.lanvofen.jmaf.timesales;

public interface ITimeSalesFilter
{

	public abstract boolean accepts(TimeSalesInfo timesalesinfo,
			TimeSalesProvider timesalesprovider);

	public abstract void setFilterValue(String s);
}
