package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.DateTime;

final class TickAndIntradaySelector extends ImportantTimeSelector {
    private int intervalMinutes;

    TickAndIntradaySelector(int intervalMinutes) {
        super();
        this.intervalMinutes = intervalMinutes;
    }

    @Override
    final boolean matchesRange(DateTime start, DateTime selected) {
        long startTicks = start.getTotalMilliseconds();
        long selectedTicks = selected.getTotalMilliseconds();
        // True when the two times fall in different blocks of 60000 * intervalMinutes milliseconds.
        // An intervalMinutes of 0 makes the division throw ArithmeticException.
        return startTicks / (60000 * intervalMinutes) != selectedTicks / (60000 * intervalMinutes);
    }

    @Override
    final ImportantTimeSelector getInnerSelector() {
        return null;
    }

    @Override
    final String formatLabel(DateTime aTime) {
        // Minutes are zero-padded and hours are not, giving e.g. 9:05 and 14:30.
        int hour = aTime.getHour();
        int minutes = aTime.getMinute();
        //Return hour + ":" + minute.
        return (minutes < 10) ? hour + ":0" + minutes : hour + ":" + minutes;
    }

}
