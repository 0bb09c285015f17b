package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.util.ConstDateTime;

import java.util.Hashtable;

/**
 * Checks dates against a fixed set of holidays.
 */
public class HolidayChecker {
    /**
     * Hashtable lookups use ConstDateTime equality, so a time that differs in time of day from a
     * stored date does not match.
     */
    Hashtable holidays = new Hashtable();

    /**
     * If the anInOutTime is a holiday, the method returns true. If it is not
     * a holiday, the method returns false.
     *
     * @param anInOutTime is a <i>truncated</i> datetime indicating the day to be checked
     * against any holidays that have been registered
     */
    public boolean isHoliday(ConstDateTime anInOutTime) {
        if (holidays.get(anInOutTime) != null) {
            return true;
        } else {
            return false;
        }
    }

  /**
   * Constructor to specify the set of holidays that should be checked.
   * @param aHolidayArray is a list of all the dates of holidays that should be checked.
   *
   */
    public HolidayChecker(ConstDateTime[] aHolidayArray) {
        for (int i=0; i< aHolidayArray.length; i++) {
            // Each date is stored as a new ConstDateTime. Duplicate dates collapse to a single
            // entry, and an empty array means no holidays.
            holidays.put(new ConstDateTime(aHolidayArray[i]), Boolean.TRUE);
        }
    }
}
