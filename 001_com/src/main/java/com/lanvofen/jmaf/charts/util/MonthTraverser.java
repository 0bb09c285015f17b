/*
 * Steps a DateTime one calendar month at a time, always landing on day 1, and aligns any date to
 * the first of its month. The cookie is ignored and each method returns 0, so a caller such as
 * SimulatedTimeIterator can keep passing it along unchanged.
 */
package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;

public final class MonthTraverser implements TimeTraverser {
    @Override
    public int next(DateTime io_dateTime, int cookie) {
        final int currentYear = io_dateTime.getYear();
        final int currentMonth = io_dateTime.getMonth();

        // December rolls over to January 1 of the following year.
        if (currentMonth == 12) {
            io_dateTime.setDate2(currentYear + 1, 1, 1);
        } else {
            io_dateTime.setDate2(currentYear, currentMonth + 1, 1);
        }

        return 0;
    }

    @Override
    public int previous(DateTime io_dateTime, int cookie) {
        final int currentYear = io_dateTime.getYear();
        final int currentMonth = io_dateTime.getMonth();

        if (currentMonth == 1) {
            io_dateTime.setDate2(currentYear - 1, 12, 1);
        } else {
            io_dateTime.setDate2(currentYear, currentMonth - 1, 1);
        }

        return 0;
    }

    @Override
    public int alignTo(DateTime io_dateTime, ConstDateTime dateTime) {
        io_dateTime.setDate2(dateTime.getYear(), dateTime.getMonth(), 1);
        return 0;
    }
}
