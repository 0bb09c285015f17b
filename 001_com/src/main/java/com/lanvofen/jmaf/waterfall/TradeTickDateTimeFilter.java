/*
 * Restricts ticks to a time window built from a date text and a time-range text. Setting either
 * text makes updateRange recompute both millisecond bounds, where -1 leaves that side open.
 * matches then compares each tick's exchange-local DateTime against these bounds.
 */
package com.lanvofen.jmaf.waterfall;

import com.lanvofen.jmaf.timesales.TimeSalesUtil;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Pair;
import com.lanvofen.util.common.CommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class TradeTickDateTimeFilter implements TradeTickFilter
{
    /**
     * Stands for 'no time range given' when the time text is empty.
     */
    private static final Pair noRange = new Pair(-1L, -1L);

    private String dateValue;
    private String timeValue;

    private long startTimeStamp = -1;
    private long endTimeStamp = -1;

    public final boolean matches(TradeTick tick)
    {
        DateTime dateTime = tick.getDateTime();
        // Both ends of the window are inclusive.
        long timeStamp = dateTime.millis;

        if ((startTimeStamp >= 0 && timeStamp < startTimeStamp) ||
            (endTimeStamp >= 0 && timeStamp > endTimeStamp))
            return false;
        else
            return true;
    }

    public final boolean isEmpty()
    {
        if (startTimeStamp < 0 && endTimeStamp < 0)
            return true;
        else
            return false;
    }

    public final String getDateFilterValue()
    { return dateValue; }

    public final void setDateFilterValue(String value)
    {
        this.dateValue = value;
        updateRange();
    }

    public final String getTimeFilterValue()
    { return timeValue; }

    public final void setTimeFilterValue(String value)
    {
        this.timeValue = value;
        updateRange();
    }

    private void updateRange()
    {
        if (CommonUtils.isEmpty(dateValue) && CommonUtils.isEmpty(timeValue))
        {
            startTimeStamp = -1;
            endTimeStamp = -1;
            return;
        }

        ConstDateTime date = CommonUtils.isEmpty(dateValue) ? null : TimeSalesUtil.parseDate(dateValue);

        Pair offsets;
        if (!CommonUtils.isEmpty(timeValue))
        {
            String timeValue = this.timeValue.trim();
            String startValue, endValue;
            // Splits 'start-end' at the first dash. For example, '09:30-16:00' gives '09:30' and
            // '16:00', '-16:00' gives only an end, and '09:30' alone gives only a start.
            int index = timeValue.indexOf('-');
            if (index >= 0)
            {
                if (index > 0)
                    startValue = timeValue.substring(0, index);
                else
                    startValue = "";
            }
            else
                startValue = timeValue;
            if (index >= 0 && index < timeValue.length() - 1)
                endValue = timeValue.substring(index +1);
            else
                endValue = "";
            offsets = new Pair(parseTime(startValue), parseTime(endValue));
        }
        else
            offsets = noRange;

        if (date == null && offsets.equals(noRange))
        {
            startTimeStamp = -1;
            endTimeStamp = -1;
            return;
        }

        boolean onlyTime = (date == null);
        // With a time but no date, midnight of the current day is the base day.
        if (onlyTime)
        {
            // assume current date if date is empty
            date = DateTime.getCurrentTime();
            ((DateTime)date).truncateToDay();
        }

        long dateMillis = ((DateTime)date).millis;
        long timeMillisMin = (Long)offsets.getA();
        long timeMillisMax = (Long)offsets.getB();

        // With a date, a missing start means midnight and a missing end means 23:59:59 (86,399,000
        // ms). With no date, a missing side stays open at -1. For example, a date alone spans that
        // whole day, while '09:30' alone starts today at 09:30 and has no end.
        startTimeStamp = onlyTime && timeMillisMin < 0 ? -1 : dateMillis + (timeMillisMin < 0 ? 0 : timeMillisMin);
        endTimeStamp = onlyTime && timeMillisMax < 0 ? -1 : dateMillis + (timeMillisMax < 0 ? 86399000L : timeMillisMax);
    }

    private static long parseTime(String timeValue)
    {
        // Tries 'HH:mm:ss', 'HH:mm', then 'HH'. The parse gives a local time on the epoch day, and
        // adding the default zone's raw offset turns it into milliseconds after midnight, so
        // '09:30' gives 34,200,000. Empty or unparseable text gives -1.
        Calendar newCal = Calendar.getInstance();
        if (!CommonUtils.isEmpty(timeValue))
        {
            for (String pattern : new String[] {"HH:mm:ss", "HH:mm", "HH"})
            {
                try
                {
                    return new SimpleDateFormat(pattern).parse(timeValue).getTime() + newCal.get(Calendar.ZONE_OFFSET);
                }
                catch (ParseException e)
                {
                    // try the next pattern
                }
            }
        }
        return -1;
    }

    public final long getStartTimeStamp()
    { return startTimeStamp; }

    public final long getEndTimeStamp()
    { return endTimeStamp; }

    public final boolean isPossible()
    {
        // A window whose start lies after its end can match nothing.
        if (startTimeStamp >= 0 && endTimeStamp >= 0 && startTimeStamp > endTimeStamp)
            return false;
        else
            return true;
    }
}
