/*
 * Converts between Gregorian dates and a zero-based day count where day 0 is 1 January of year 1.
 * toTotalDays builds the count from whole years, leap corrections and a month table. getYear and
 * dayOfYearZeroBased split the count back into 400-year, century, four-year and single-year
 * blocks. getMonth and getDay then search the day of year in the cumulative table for that year.
 * Months are one-based.
 */
package com.lanvofen.util;

public final class DateUtil
{
	// January is one.
	public static final int toTotalDays (int year, int month, int day)
	{
		if (Debug.parametersChecked)
		{
			Debug.requireTrue (year > 0);
			Debug.requireTrue (month > 0 && month <= 12);
			Debug.requireTrue (
				day > 0 && day <= getMonthLengthsFor (year)[month]);
		}

		int totalYearsBefore = year - 1;

		// Example for year 2001: 2000 prior years give 730000 + 500 - 20 + 5 = 730485 days.
		int totalDays = totalYearsBefore * 365
						+ totalYearsBefore / 4 // leap years
						- totalYearsBefore / 100 // not these
						+ totalYearsBefore / 400; // under some conditions

		// Now for this year
		int dayOfYear;
		// The table gives the days before the month, and after February one more day is added in
		// leap years. For example, 1 March of a leap year gives 59 + 0 + 1 = 60.
		dayOfYear = cumulativeDaysCommon[month - 1] + (day - 1);
		if ((month > 2) && (isLeapYear (year)))
		{
			dayOfYear++;
		}

		totalDays += dayOfYear;

		return totalDays;
	}

	public static final int fromDoubleDate (double date)
	{
		// Floors the fraction, then shifts so that number 2 maps to 1 January 1900. For example,
		// 2.75 floors to 2 and becomes exactly toTotalDays(1900, 1, 1).
		return ((int) Math.floor (date)) + toTotalDays (1900, 1, 1) - 2;
	}

	public static final int getYear (int totalDays)
	{
		int year;

		// 146097 days make one 400-year cycle.
		year =
			totalDays / (365 * 400 + 100 - 4 + 1); // 400 actual years

		totalDays -= year * (365 * 400 + 100 - 4 + 1);

		int oldYear = year;

		int totalCenturies = totalDays / (365 * 100 + 25 - 1);
		// The last day of a cycle, remainder 146096, divides to 4 because of the extra leap day.
		// Clamping keeps it in century 3.
		if (totalCenturies == 4)
		{
			totalCenturies = 3;
		}

		year = totalCenturies * 100;

		totalDays -= totalCenturies * (365 * 100 + 25 - 1);

		int totalQuads = totalDays / (365 * 4 + 1);
		year += totalQuads << 2;

		totalDays -= totalQuads * (365 * 4 + 1);

		int totalYears = totalDays / 365;
		// The last day of a leap year in a four-year block gives 1460 / 365 = 4. Clamping to 3
		// keeps it in that leap year.
		if (totalYears == 4)
		{
			totalYears = 3;
		}
		year += totalYears;

		year += oldYear * 400;

		// The blocks count completed years, so adding one makes years start at 1.
		return year + 1;
	}

	/**
	 * Same breakdown as getYear, but it keeps the leftover days, giving 0 to 365.
	 */
	private static int dayOfYearZeroBased (int totalDays)
	{
		int totalYears = totalDays;

		// Lop off 400 years.
		totalYears -= totalYears / (365 * 400 + 100 - 4 + 1)
					  * (365 * 400 + 100 - 4 + 1);

		int totalCenturies = totalYears / (365 * 100 + 25 - 1);
		if (totalCenturies == 4)
		{
			totalCenturies = 3;
		}

		totalYears -= totalCenturies * (365 * 100 + 25 - 1);

		int totalQuads = totalYears / (365 * 4 + 1);
		totalYears -= totalQuads * (365 * 4 + 1);

		int totalYearsRemaining = totalYears / 365;
		if (totalYearsRemaining == 4)
		{
			totalYearsRemaining = 3;
		}

		totalYears -= totalYearsRemaining * 365;

		Debug.assertTrue (totalYears < 366);

		return totalYears;
	}

	public static final int getDayOfYear (int totalDays)
	{
		return dayOfYearZeroBased (totalDays) + 1;
	}

	public static final int getMonth (int totalDays)
	{
		int totalYears = dayOfYearZeroBased (totalDays);

		// The leap table is chosen by year so that days after February map to the right month.
		int[] cumulativeDays = (DateUtil.isLeapYear (getYear (totalDays))
								? cumulativeDaysLeap
								: cumulativeDaysCommon);

		// January is 1, etc.

		int month;
		// Scans from December down for the last month starting at or before the day. For example,
		// zero-based day 59 in a common year matches index 2, which is March.
		for (month = 11; month >= 0; month--)
		{
			if (totalYears >= cumulativeDays[month])
			{
				return month + 1;
			}
		}

		// never gonna happen
		Debug.assertTrue (false);

		return month + 1;
	}

	public static final int getDay (int totalDays)
	{
		int totalYears = dayOfYearZeroBased (totalDays);

		int[] cumulativeDays = (DateUtil.isLeapYear (getYear (totalDays))
								? cumulativeDaysLeap
								: cumulativeDaysCommon);

		int day;
		// Same search as getMonth; here day is a month index, and the result is the offset into
		// that month plus one.
		for (day = 11; day >= 0; day--)
		{
			if (totalYears >= cumulativeDays[day])
			{
				return totalYears - cumulativeDays[day] + 1;
			}
		}

		// never gonna happen
		Debug.assertTrue (false);

		return day + 1;
	}

	/**
	 * Gives 0 to 6 for non-negative counts, e.g. day 8 gives 1.
	 */
	public static final int getWeekday (int totalDays)
	{
		// Day zero (January 1 of year 1) has weekday 0.
		return totalDays % 7;
	}

	/**
	 * Divisible by 4, except centuries not divisible by 400: 1900 is false, 2000 is true.
	 */
	public static boolean isLeapYear (int year)
	{
		if (((year % 4) == 0) && // divisible by 4
			(!(((year % 100) == 0) && ((year % 400) != 0))))
		{
			// not divisible by 100 unless also by 400
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns the shared static tables, indexed from 1 with a zero at index 0, so callers must not
	 * write into them.
	 */
	public static final int[] getMonthLengthsFor (int year)
	{
		return isLeapYear (year) ? monthLengthsLeap : monthLengthsCommon;
	}

	// Days before the first of each month, January first.
	private static int[] cumulativeDaysCommon = {0, 31, 59, 90, 120, 151, 181,
			212, 243, 273, 304, 334};

	/**
	 * Same as the common table, plus one from March on.
	 */
	private static int[] cumulativeDaysLeap = {0, 31, 60, 91, 121, 152, 182,
			213, 244, 274, 305, 335};

	// Indexed by month, January is one.
	private static int[] monthLengthsCommon = {0,
			31, // January
			28, // February
			31, // March, etc.
			30, 31, 30, 31, 31, 30, 31, 30, 31};
	private static int[] monthLengthsLeap = {0,
			31, // January
			29, // February
			31, // March, etc.
			30, 31, 30, 31, 31, 30, 31, 30, 31};
}
