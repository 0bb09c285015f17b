/*
 * Checks that matchesRange, on a selector built with 1, answers false for a time 30 seconds after
 * the start, in the same minute, and true for a time a whole minute later.
 */
package com.lanvofen.jmaf.charts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.util.DateTime;

import org.junit.Test;

/**
 * Intraday time-scale labels: a new label is due only where a bar starts a new minute.
 */
public class TickAndIntradaySelectorTest {

    @Test
    public void barsOfTheSameMinuteShareOneLabel() {
        TickAndIntradaySelector selector = new TickAndIntradaySelector(1);
        DateTime start = new DateTime(2020, 1, 2, 10, 0, 0);
        assertFalse(selector.matchesRange(start, new DateTime(2020, 1, 2, 10, 0, 30)));
        assertTrue(selector.matchesRange(start, new DateTime(2020, 1, 2, 10, 1, 0)));
    }
}
