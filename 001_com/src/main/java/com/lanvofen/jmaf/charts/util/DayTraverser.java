/*
 * Steps a DateTime by whole days, skipping any weekday not set in the day mask and any date the
 * optional HolidayChecker reports as a holiday. next and previous move one day at a time until
 * they land on an accepted day. alignTo snaps a point back to the start of the nearest accepted
 * day at or before it. The cookie is ignored and 0 is always returned.
 */
package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.DayRangeMask;
import com.lanvofen.util.Debug;

public final class DayTraverser implements TimeTraverser {
    /**
     * Weekday bit mask, built from a day range by DayRangeMask or passed in directly; isDayInBits
     * tests each candidate day against it.
     */
    private int dayMask;
    private final HolidayChecker holidayChecker;


    public DayTraverser(int aFirstDay, int aLastDay) {
        this(aFirstDay, aLastDay, null);
    }

    public DayTraverser(int aFirstDay, int aLastDay, HolidayChecker aHolidayChecker) {
        this(DayRangeMask.dayRangeBits(aFirstDay, aLastDay), aHolidayChecker);
    }

    /**
     * The mask must be non-zero: with no accepted weekday, the loops in next, previous and alignTo
     * would never stop.
     */
    public DayTraverser(int aDayMask, HolidayChecker aHolidayChecker) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(aDayMask != 0);
        }
        dayMask = aDayMask;
        holidayChecker = aHolidayChecker;
    }

    public final int next(DateTime anInOutTime, int aCookie) {
        do {
            anInOutTime.addDays(1);
        }
        while (
            !DayRangeMask.isDayInBits(anInOutTime, dayMask) ||
            (holidayChecker != null && holidayChecker.isHoliday(anInOutTime)));
        return 0;
    }

    public final int previous(DateTime anInOutTime, int aCookie) {
        do {
            anInOutTime.subtractDays(1);
        }
        while (
            !DayRangeMask.isDayInBits(anInOutTime, dayMask) ||
            (holidayChecker != null && holidayChecker.isHoliday(anInOutTime)));
        return 0;
    }

    public final int alignTo(DateTime aSuggestedTime, ConstDateTime aSuggestedAlignmentPoint) {
        aSuggestedTime.setTo(aSuggestedAlignmentPoint);
        // Truncating first means the holiday lookup below receives a day-start time, which is the
        // form HolidayChecker expects.
        aSuggestedTime.truncateToDay();

        while (
            !DayRangeMask.isDayInBits(aSuggestedTime, dayMask) ||
            (holidayChecker != null && holidayChecker.isHoliday(aSuggestedTime))) {

            aSuggestedTime.subtractDays(1);
        }

        return 0;
    }
}
