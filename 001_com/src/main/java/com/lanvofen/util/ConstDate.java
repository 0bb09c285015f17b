/*
 * Date stored only as a DateUtil day count with no setter; year, month and day are recomputed on
 * each call. The constructors take another date, a raw count, a calendar date, or a fractional day
 * number offset from 1900.
 */
package com.lanvofen.util;

/** Value class for storing a date. */
public final class ConstDate implements Cloneable
{
	public ConstDate()
	{
	}

	public ConstDate (ConstDate date)
	{
		days = date.days;
	}

	public ConstDate (int days)
	{
		this.days = days;
	}

	public ConstDate (int year, int month, int day)
	{
		this.days = DateUtil.toTotalDays (year, month, day);
	}

	public ConstDate (double days)
	{
		this.days = DateUtil.fromDoubleDate (days);
	}

	public final int getTotalDays()
	{
		return days;
	}

	public final int getYear()
	{
		return DateUtil.getYear (days);
	}

	public final int getMonth()
	{
		return DateUtil.getMonth (days);
	}

	public final int getDay()
	{
		return DateUtil.getDay (days);
	}

	@Override
	public final String toString()
	{
		// Prints without zero padding, e.g. year 5, month 3, day 7 gives 5/3/7.
		return getYear() + "/" + getMonth() + '/' + getDay();
	}

	private int days;
}
