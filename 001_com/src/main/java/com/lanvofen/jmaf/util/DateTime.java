package com.lanvofen.jmaf.util;

import com.lanvofen.util.Debug;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Mutable date-time held as a millisecond count in millis.
 */
public final class DateTime extends ConstDateTime {

	private static final TimeZone utcZone = SimpleTimeZone.getTimeZone("GMT");

	public DateTime(int year, int month, int day) {
		super(year, month, day);
	}

	public DateTime(int year, int month, int day, int hour, int minute, int second) {
		super(year, month, day, hour, minute, second);
	}

	public DateTime(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		super(year, month, day, hour, minute, second, millisecond);
	}

	public DateTime(long time) {
		super(time);
	}

	public DateTime(ConstDateTime time) {
		super(time);
	}

	public DateTime() {
	}

	public DateTime(Calendar calendar) {
		// Adds the calendar's zone and DST offsets to its UTC instant, so the value stores local
		// wall-clock time in that zone.
		this(calendar.getTimeInMillis() + 62135596800000L + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
	}

	public final void setTo(final long time) {
		millis = time;
		mirror();
	}

	public final void setTo(int year, int month, int day) {
		setDate(year, month, day);
	}

	public final void setTo(final ConstDateTime time) {
		if (Debug.assertsEnabled) Debug.assertTrue(time != null);
		millis = time.getTotalMilliseconds();
		mirror();
	}

	/**
	 * @return a deep copy of this object
	 */
	public final Object clone() {
		return new DateTime(getTotalMilliseconds());
	}

	public final void addDays(int offset) {
		// The long literal keeps the product in long, so large day counts do not overflow int.
		addTime(offset * 86400000L);
	}

	public final void subtractDays(int offset) {
		subtractTime(offset * 86400000L);
	}

	public final void addMillis(long offset) {
		addTime(offset);
	}

	public final void subtractMillis(long offset) {
		subtractTime(offset);
	}

	public final void addTime(long offset) {
		addMillis2(offset);
	}

	public final void subtractTime(long offset) {
		subtractMillis2(offset);
	}

	/**
	 * Public form of setDate: the given day at 00:00:00.000.
	 */
	public final void setDate2(int year, int month, int day) {
		setDate(year, month, day);
	}

	/**
	 * The full form of toString: mm/dd/yyyy hh:mm:ss.mmm.
	 */
	public final String format() {
		return toString();
	}

	/**
	 * mm/dd/yyyy hh:mm:ss, as shown to the user.
	 */
	public final String toDisplayString() {
		return toDateTimeString();
	}

	public final void truncateToSecond() {
		subtractTime(getTotalMilliseconds() % 1000L);
	}

	public final void truncateToMinute() {
		truncateToMinutes(1);
	}

	public final void truncateToMinutes(int mins) {
		// Removes the remainder of the interval. With mins 5 the interval is 300000 ms, and
		// 10:07:30.000 becomes 10:05.
		subtractTime(getTotalMilliseconds() % (60000L*mins));
	}

	public final void truncateToDay() {
		subtractTime(getTotalMilliseconds() % 86400000L);
	}

	public final boolean isTruncatedToDayPrecision() {
		return getTotalMilliseconds() % 86400000L == 0;
	}

	/**
	 * @return a new object representing the current date and time. This date is accurate to milliseconds in UTC.
	 */
	public static DateTime getCurrentUTCTime() {
		// get current time
		GregorianCalendar cal = new GregorianCalendar(utcZone);
		// get day.. month.. year.. hour.. minute.. second... block
		int day = cal.get(Calendar.DATE);
		// Calendar months are 0-based, and the DateTime constructors take 1-based months.
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int millis = cal.get(Calendar.MILLISECOND);

		// populate the date object
		return new DateTime(year, month, day, hour, minute, second, millis);
	}

	/**
	 * @return a new object representing the current date and time. This date is accurate to milliseconds.
	 */
	public static DateTime getCurrentTime() {
		// Uses the default time zone's offsets, unlike getCurrentUTCTime.
		return new DateTime(Calendar.getInstance());
	}

	public static DateTime getCurrentTimeIn(TimeZone timeZone) {
		return new DateTime(Calendar.getInstance(timeZone));
	}

	/**
	 * Creates a DateTime from the specified Date, using the offsets of the default time zone.
	 *
	 * @param date
	 * @return a new DateTime object
	 */
	public static DateTime fromDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return new DateTime(cal);
	}

	/**
	 * True only when this value's day matches today's date in GMT.
	 */
	public final boolean isGregorianToday() {
		DateTime truncatedCurrentTime = new DateTime(this);
		truncatedCurrentTime.truncateToDay();

		// get current time
		GregorianCalendar cal = new GregorianCalendar(utcZone);
		// get day.. month.. year.. block
		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);

		// populate the date object
		DateTime now = new DateTime(year, month, day);

		return truncatedCurrentTime.millis == now.millis;
	}

	public final boolean isValid() {
		// Strictly greater than the constant the Calendar constructor adds.
		return millis > 62135596800000L;
	}
}
