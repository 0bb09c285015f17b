/*
 * Turns the raw boundary bytes of a daylight-saving rule into a type code, keeping month, week and
 * day as given.
 */
package com.lanvofen.jmafkit.marketcenter;

import java.util.Calendar;

/**
 * One boundary of a daylight-saving rule, from the month, week, day, hour and minute bytes of the
 * session info packet (code 32), which DSTRule passes on in that order.
 * <ul>
 * <li>month 0: no daylight saving (type 0)</li>
 * <li>week 0: a fixed date, day being the day of the month (type 4)</li>
 * <li>week 5: the last given weekday of the month (type 2)</li>
 * <li>week 1 to 4: the week-th given weekday of the month (type 3)</li>
 * </ul>
 * For the weekday forms, day counts from 0 for Sunday; dayOfWeek holds it as a Calendar day.
 */
final class DSTRuleDate
{
    public final int type;
    public final int month;
    public final int week;
    public final int day;
    public final int dayOfWeek;

    public DSTRuleDate( byte month, byte week, byte day, byte hour, byte minute )
    {
        this.month = month;
        this.week = week;
        this.day = day;
        // Calendar.SUNDAY is 1, so day 0 gives 1 and day 6 gives Calendar.SATURDAY, 7; for the
        // fixed-date form the result is not a weekday.
        this.dayOfWeek = Calendar.SUNDAY + day;
        // Month 0 is tested first, so it wins over any week; weeks above 5 also count as the last
        // weekday.
        if ( month == 0 )
            type = 0;
        else if ( week == 0 )
            type = 4;
        else if ( week >= 5 )
            type = 2;
        else
            type = 3;
    }
}
