package com.lanvofen.jmaf.charts.util;

import com.lanvofen.livecharts.applets.DayRangeMask;
import com.lanvofen.util.Debug;

/**
 * A daily time window repeated on the days set in sessionDayMap. The window may cross midnight
 * into the following day.
 */
public final class TradingSession {
    // Day indexes, represented by bits (bits are counted from the right)
    public final int sessionDayMap;

    // Starting minute in the day (0 - 1439)
    public final int startingMinute;
    /**
     * An end at or before the start means the session runs past midnight.
     */
    public final int endingMinute;

    // Derived attributes
    private final int lengthInMinutes;


    public TradingSession(int startingDayOfTheWeek, int endingDayOfTheWeek, int startingMinute, int endingMinute) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(startingDayOfTheWeek >= 0 && startingDayOfTheWeek < 7);
            Debug.requireTrue(endingDayOfTheWeek >= 0 && endingDayOfTheWeek < 7);
            Debug.requireTrue(startingMinute >= 0 && startingMinute < 24 * 60);
            Debug.requireTrue(endingMinute >= 0 && endingMinute < 24 * 60);
        }

        this.sessionDayMap = DayRangeMask.dayRangeBits(startingDayOfTheWeek, endingDayOfTheWeek);

        this.startingMinute = startingMinute;
        this.endingMinute = endingMinute;

        // Crossing midnight adds a day: 22:00 to 06:00 gives 360 - 1320 + 1440 = 480 minutes.
        // Equal start and end gives a full 1440.
        if (startingMinute < endingMinute) {
            lengthInMinutes = endingMinute - startingMinute;
        } else {
            lengthInMinutes = endingMinute - startingMinute + 24 * 60;
        }
    }

    public TradingSession(int sessionDayMap, int startingMinute, int endingMinute) {
        if (Debug.parametersChecked) {
            Debug.requireInRange(sessionDayMap, 0, 127);
            Debug.requireInRange(startingMinute, 0, 24 * 60 - 1);
            // Unlike the other constructor, an end of 1440 is accepted here, so 0 to 1440 gives a
            // length of 1440.
            Debug.requireInRange(endingMinute, 0, 24 * 60);
        }

        this.sessionDayMap = sessionDayMap;
        this.startingMinute = startingMinute;
        this.endingMinute = endingMinute;

        if (startingMinute < endingMinute) {
            lengthInMinutes = endingMinute - startingMinute;
        } else {
            lengthInMinutes = endingMinute - startingMinute + 24 * 60;
        }
    }

    public final int getSessionDayMap() {
        return sessionDayMap;
    }

    public final int getStartingMinute() {
        return startingMinute;
    }

    public final int getLengthInMinutes() {
        return lengthInMinutes;
    }

    public final boolean overlaps(TradingSession s) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(s != null);
        }

        /* Possible timeline overlap cases:

                     00:00                          24:00                          00:00
          |---------------------------------*---------------------------------*--------------------------------->

                                a1                              b2
                                  \                             /
                                   \                           /
                                    \                         /
                          .----------------------------------------------------------------------.
                          |                             b1           a2                         |
          |---------------------------------*---------------------------------*--------------------------------->



                    00:00                          24:00                          00:00
          |---------------------------------*---------------------------------*--------------------------------->

                   a1         b2
                      \      /
                       \    /
                        \  /
                         \/
                         '. . . . . . . . . . . . . . . . . .'
                         |            b1           a2        |
          |---------------------------------*---------------------------------*--------------------------------->



                     00:00                          24:00                         00:00
          |---------------------------------*---------------------------------*--------------------------------->

                                                          a1                               a2
                                                           \                               /
                                                            \                             /
                                                             \                           /
                                                              \                         /
                                                               '------. . . . . . .------.'
                                                    b1                                  |
          |---------------------------------*---------------------------------*--------------------------------->

     */

        // Test for overlaps in the above three cases separately, and if there is at least one case
        // with overlap on the same day bits, we consider sessions to be overlapping.

        final int ss = s.getStartingMinute();
        final int sl = s.getLengthInMinutes();
        final int sm = s.getSessionDayMap();

        // The second test shifts this session back one day to catch its part past midnight.
        // Rotating tm left by one day (Sunday bit 6 wraps to bit 0) marks the days that part falls
        // on. The stray bit 7 from the shift never matches a map that fits in 7 bits.
        final int tm = this.sessionDayMap;

        // Upper case in the above illustration
        if (rangesOverlap(startingMinute, lengthInMinutes, ss, sl) && (tm & sm) != 0) {
            return true;
        }

        // Lower case in the above illustration (in the case of this: test for overlap 1)
        if (rangesOverlap(startingMinute - 24 * 60, lengthInMinutes, ss, sl) &&
                (((tm << 1) | (tm >> 6)) & sm) != 0) {
            return true;
        }


        // Lower case in the above illustration (in the case of the other session: test for overlap 2)
        if (rangesOverlap(startingMinute, lengthInMinutes, ss - 24 * 60, sl) &&
                (tm & (((sm << 1) | (sm >> 6)))) != 0) {
            // Same test with roles swapped: the part of s past midnight lands on the days after
            // those in sm.
            return true;
        }

        // No overlap in any of the cases, the sessions do not overlap
        return false;
    }

    // Two ranges are considered to overlap if their overlapping interval consists of at least one element.

    private static boolean rangesOverlap(int start1, int length1, int start2, int length2) {
        // Ranges are half-open, so 540 with length 480 and a range starting at 1020 only touch and
        // do not overlap.
        if (start2 < start1 + length1 && start1 < start2 + length2) return true;
        else return false;
    }

    /**
     * Returns number of days (in the range 0 - 7) in which this <code>TradingSession</code> is defined.
     *
     * @return number of days (in the range 0 - 7) in which this <code>TradingSession</code> is defined
     */

    public final int getNumberOfTradingDays() {
        int ret = 0;

        // Only bits 0 to 6 are counted; any higher bits are ignored.
        for (int i = 0; i < 7; i++) {
            if ((sessionDayMap & (1 << i)) != 0) {
                ret++;
            }
        }

        return ret;
    }

    @Override
    public final String toString() {
        String ret = "";
        // Bit 0 prints as Mon, through bit 6 as Sun.
        if ((sessionDayMap & 0x01) != 0) ret += "Mon ";
        if ((sessionDayMap & 0x02) != 0) ret += "Tue ";
        if ((sessionDayMap & 0x04) != 0) ret += "Wed ";
        if ((sessionDayMap & 0x08) != 0) ret += "Thu ";
        if ((sessionDayMap & 0x10) != 0) ret += "Fri ";
        if ((sessionDayMap & 0x20) != 0) ret += "Sat ";
        if ((sessionDayMap & 0x40) != 0) ret += "Sun ";

        int start_hour = startingMinute / 60;
        int start_minute = startingMinute % 60;

        // The end is recomputed from the length: 1320 + 480 = 1800 wraps to 360 and prints as 6:0.
        // Minutes are not zero-padded, and a full day from 0 prints its end as 24:0.
        int end = startingMinute + lengthInMinutes;
        if (end > 24*60) end -= 24*60;
        int end_hour = end/60;
        int end_minute = end%60;

        ret += start_hour + ":" + start_minute + "-" + end_hour + ":" + end_minute;

        return ret;
    }
}
