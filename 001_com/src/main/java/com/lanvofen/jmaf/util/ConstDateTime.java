/*
 * Represents a date and time as one millisecond count, with the day number and the time of day
 * split out by division. Calendar fields are derived on demand: day-based ones pass millis /
 * 86400000 to DateUtil, and hour down to millisecond come from remainders. Constructors and the
 * add and subtract methods write millis and then call mirror, so the alias fields always match.
 * Ordering, equality and hashing all use millis alone.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.util.DateUtil;
import com.lanvofen.util.Debug;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Date/time information held as a total count of milliseconds.
 *
 */
public class ConstDateTime
    implements Serializable, 
               Comparable
{
    /**
     * Total milliseconds of this date/time.
     */
    public long millis = 0;

    /**
     * Other names callers read for millis. Every write of millis in this class and in DateTime is
     * followed by mirror(), which copies it into them.
     */
    public long timestamp, date, timeValue, ticks, totalMillis;

    protected final void mirror()
    {
        timestamp = date = timeValue = ticks = totalMillis = millis;
    }

    @Override
    public final boolean equals(Object obj)
    {
        // Any ConstDateTime or subclass with the same millis is equal, regardless of its runtime
        // type.
        if(obj==null || ! (obj instanceof ConstDateTime))
        {
            return false;
        }

        return millis==((ConstDateTime)obj).getTotalMilliseconds();
    }
    
    @Override
    public Object clone()
    {
        // This version always returns a plain ConstDateTime with the same millis.
        return new ConstDateTime(millis);
    }

    public final int getYear()
    {
        // Integer division gives the whole-day count; for millis 90061001 that is day 1, which
        // DateUtil turns into a calendar year.
        return DateUtil.getYear((int) (millis / 86400000));
    }

    public final int getDayOfYear()
    {
        return DateUtil.getDayOfYear((int) (millis / 86400000));
    }

    public final int getMonth()
    {
        return DateUtil.getMonth((int) (millis / 86400000));
    }

    public final int getDay()
    {
        return DateUtil.getDay((int) (millis / 86400000));
    }

    public final int getWeekday()
    {
        return DateUtil.getWeekday((int) (millis / 86400000));
    }

    public final int getHour()
    {
        // This is the remainder within the day: millis 90061001 leaves 3661001, giving hour 1, and
        // likewise minute 1, second 1 and millisecond 1.
        return (int) ((this.millis % 86400000) / 3600000);
    }

    public final int getMinute()
    {
        return (int) ((this.millis % 3600000) / 60000);
    }

    public final int getSecond()
    {
        return (int) ((this.millis % 60000) / 1000);
    }

    public final int getMillisecond()
    {
        return (int) (this.millis % 1000);
    }

    public final int getMinutesInsideWeek()
    {
        // Minutes counted from the start of the weekday numbering DateUtil uses; weekday 2 at
        // 10:30 gives 2 × 1440 + 630 = 3510.
        return getWeekday() * 1440 + getHour() * 60 + getMinute();
    }

    //
    // Statics
    //

    public static boolean isLeapYear(int year)
    {
        // Gregorian rule: years 8 and 400 are leap years, and 100 is not.
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    public static final int[] getMonthLengthsFor(int year)
    {
        return DateUtil.getMonthLengthsFor(year);
    }

    //
    // Object state overrides.
    //

    /**
     * Returns date-time in mm/dd/yyyy hh:mm:ss.SSS format
     * @return String
     */
    @Override
    public final String toString()
    {
        DecimalFormat twoDigitFmt = new DecimalFormat("00");
        DecimalFormat threeDigitFmt = new DecimalFormat("000");
        // Month, day and the time parts are zero-padded, the year is printed unpadded, and
        // milliseconds take three digits. A new DecimalFormat is built on each call.
        return twoDigitFmt.format(getMonth()) + '/' +
               twoDigitFmt.format(getDay()) + '/' +
               getYear() + ' ' +
               twoDigitFmt.format(getHour()) + ':' +
               twoDigitFmt.format(getMinute()) + ':' +
               twoDigitFmt.format(getSecond()) + '.' +
               threeDigitFmt.format(getMillisecond());
    }

    /**
     * Returns date-time in mm/dd/yyyy hh:mm:ss format
     * @return 
     */
    public final String toDateTimeString()
    {
        DecimalFormat twoDigitFmt = new DecimalFormat("00");
        return toDateString() + " " +
               twoDigitFmt.format(getHour()) + ':' +
               twoDigitFmt.format(getMinute()) + ':' +
               twoDigitFmt.format(getSecond());
    }
    

    /**
     * Returns date in mm/dd/yyyy format
     * @return 
     */
    public final String toDateString()
    {
        DecimalFormat twoDigitFmt = new DecimalFormat("00");
        return twoDigitFmt.format(getMonth()) + '/' +
               twoDigitFmt.format(getDay()) + '/' +
               getYear();
    }
    
    /**
     * Returns DateTime internals as a long quantity:
     * 86400000 * totalDays + 3600000 * hour + 60000 * min + 1000 * sec + msec
     * @return long
     */
    public final long getTotalMilliseconds()
    {
        return millis;
    }


    @Override
    public final int hashCode()
    {
        // Takes the low 32 bits of millis. Equal objects share millis, so their hashes agree with
        // equals.
        return (int) this.millis;
    }

    //
    // DateTime setters
    //

    /**
     * Sets the year, month, and day to specified values and sets the time to 0:0:0.0
     */
    protected final void setDate(int year, int month, int day)
    {
        // Check parameters.

        if (Debug.parametersChecked)
        {
            // These checks run only when Debug.parametersChecked is on; otherwise input goes
            // through unchecked.
            Debug.requireTrue(year > 0);
            Debug.requireTrue(month > 0 && month <= 12);
            // The day must not exceed the value in DateUtil's month-lengths array at index month
            // for that year.
            Debug.requireTrue(day > 0 && day <= ConstDateTime.getMonthLengthsFor(year)[month]);
        }
        // Do construction.

        millis = DateUtil.toTotalDays(year, month, day) * 86400000L;
        mirror();

        // Validate object.

        if (Debug.assertsEnabled)
        {
            // Round-trip check: the fields derived back from millis must equal the inputs, with
            // the time at midnight.
            Debug.assertTrue(year  == getYear());
            Debug.assertTrue(month == getMonth());
            Debug.assertTrue(day   == getDay());
            Debug.assertTrue(0     == getHour());
            Debug.assertTrue(0     == getMinute());
            Debug.assertTrue(0     == getSecond());
            Debug.assertTrue(0     == getMillisecond());
        }
    }


    public ConstDateTime(int year,
                    int month,
                    int day)
    {
        // Time fields are zero after this, as setDate's asserts confirm.
        setDate(year, month, day);
    }

    /**
     * Arithmetic addition: adds msec milliseconds to DateTime
     * @param msec    msec to add
     */
    public final void addMillis2(long msec)
    {
        // There is no range check, so adding past the end of a day simply rolls into the next day
        // number.
        this.millis += msec;
        mirror();
    }

     /**
      * Arithmetic subtraction: subtracts msec milliseconds from DateTime
      * @param msec    msec to subtract.
      */
     public final void subtractMillis2(long msec)
     {
         this.millis -= msec;
         mirror();
     }

    /**
     * @return 1, -1 or 0 as this is later than, earlier than or equal to time
     * @param   time
     */
    public final int compare(ConstDateTime time)
    {
        // Compares instead of subtracting, so no long-to-int narrowing can flip the sign.
        if (this.millis > time.millis) {
            return 1;
        } else if (this.millis < time.millis) {
            return -1;
        } else {
            return 0;
        }
    }

     private void setDateTime(int year, int month, int day, int hour, int min, int sec)
     {
         //
         // Check parameters.
         //

         if (Debug.parametersChecked)
         {
             Debug.requireTrue(hour >= 00 && hour < 24);
             Debug.requireTrue(min  >= 00 && min  < 60);
             Debug.requireTrue(sec  >= 00 && sec  < 61);

             // Leap seconds are represented by a second value of 60,
             // only allowed at 23:59.

             Debug.requireTrue(sec != 60 || (hour == 23 && min == 59));
         }


         //
         // Do construction
         //

         ConstDateTime.this.setDate(year, month, day);

         if (sec == 60)
         {
            // A leap second is stored as 59.999 of the same minute, so it stays inside the day.
            // For 23:59:60 this adds 82800000 + 3540000 + 59999 = 86399999, the day's last
            // millisecond.
            ConstDateTime.this.millis += hour * 3600000L + min * 60000L + 59000L + 999L;
            ConstDateTime.this.mirror();

            if (Debug.assertsEnabled)
            {
                Debug.assertTrue(year == ConstDateTime.this.getYear());
                Debug.assertTrue(month == ConstDateTime.this.getMonth());
                Debug.assertTrue(day == ConstDateTime.this.getDay());
                Debug.assertTrue(hour == ConstDateTime.this.getHour());
                Debug.assertTrue(min == ConstDateTime.this.getMinute());
                Debug.assertTrue(59 == ConstDateTime.this.getSecond());
                Debug.assertTrue(999 == ConstDateTime.this.getMillisecond());
            }
        }
        else
        {
            // Plain case: hour, minute and second are added to the midnight value set by setDate,
            // and milliseconds stay 0.
            ConstDateTime.this.millis += hour * 3600000L + min * 60000L + sec * 1000L;
            ConstDateTime.this.mirror();

            if (Debug.assertsEnabled)
            {
                Debug.assertTrue(year == ConstDateTime.this.getYear());
                Debug.assertTrue(month == ConstDateTime.this.getMonth());
                Debug.assertTrue(day == ConstDateTime.this.getDay());
                Debug.assertTrue(hour == ConstDateTime.this.getHour());
                Debug.assertTrue(min == ConstDateTime.this.getMinute());
                Debug.assertTrue(sec == ConstDateTime.this.getSecond());
                Debug.assertTrue(0 == ConstDateTime.this.getMillisecond());
            }
        }
    }

    public ConstDateTime(int year,
                    int month,
                    int day,
                    int hour,
                    int min,
                    int sec)
    {
        setDateTime(year, month, day, hour, min, sec);
    }


    public ConstDateTime(int year,
                    int month,
                    int day,
                    int hour,
                    int min,
                    int sec,
                    int msec)
    {
        //
        // Check parameters.
        //

        if (Debug.parametersChecked)
        {
            Debug.requireTrue(0 <= msec && msec < 1000);
            Debug.requireTrue(sec != 60 || (hour == 23 && min == 59));
        }

        //
        // Do construction.
        //

        if (sec == 60)
        {
            // Collapsing here replaces any msec given with 999, so the result equals the
            // leap-second form of setDateTime. The asserts below check these adjusted values.
            sec = 59;
            msec = 999;
        }

        setDateTime(year, month, day, hour, min, sec);
        // Milliseconds are added after the whole seconds; with msec below 1000 this never changes
        // the second.
        addMillis2(msec);

        //
        // Validate object.
        //

        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(year == getYear());
            Debug.assertTrue(month == getMonth());
            Debug.assertTrue(day == getDay());
            Debug.assertTrue(hour == getHour());
            Debug.assertTrue(min == getMinute());
            Debug.assertTrue(sec == getSecond());
            Debug.assertTrue(msec == getMillisecond());
        }
    }

    /**
     * Constructs a date-time from a raw millisecond count.
     * @param msec total milliseconds
     */
    public ConstDateTime(long msec)
    {
        // Any long is stored as given, with no range check.
        this.millis = msec;
        mirror();
    }


     /**
     * Copy Constructor.
     */
     public ConstDateTime(ConstDateTime mdt)
     {
         this.millis = mdt.getTotalMilliseconds();
         mirror();

     }

     /**
      * Default Constructor.
      */
      public ConstDateTime()
      {
          // millis and its aliases keep their default of 0.
          super();
      }

    public final int compareTo(Object o) 
    {
        // Throws ClassCastException for an argument that is not a ConstDateTime.
        return compare((ConstDateTime)o);
    }
}
