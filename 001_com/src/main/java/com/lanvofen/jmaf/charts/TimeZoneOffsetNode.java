/*
 * Pairs a TimeZoneOffset with an integer rank; both fields are package-visible and mutable.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.TimeZoneOffset;

final class TimeZoneOffsetNode {

    TimeZoneOffset timeZoneOffset;
    int rank;

    TimeZoneOffsetNode(TimeZoneOffset timeZoneOff, int rank) {
        this.timeZoneOffset = timeZoneOff;
        this.rank = rank;
    }
}
