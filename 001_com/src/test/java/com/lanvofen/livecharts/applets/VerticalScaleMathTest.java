/*
 * Works VerticalScaleMath's linear and logarithmic value-to-row mappings through small
 * hand-checked cases. Arguments are passed in the order value, min, max, two margins, height.
 */
package com.lanvofen.livecharts.applets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The value to y mapping of the vertical scales (linear and logarithmic), which
 * VerticalScaleControl and PrintingYCoordinateMapper call, worked by hand.
 */
public class VerticalScaleMathTest {

    @Test
    public void linearScaleSpreadsValuesBetweenTheMargins() {
        // Height 100, margins 10 and 10: 79 rows, max on row 10, min on row 89.
        assertEquals(10, VerticalScaleMath.linearValueToY(100, 0, 100, 10, 10, 100));
        assertEquals(89, VerticalScaleMath.linearValueToY(0, 0, 100, 10, 10, 100));
        assertEquals(50, VerticalScaleMath.linearValueToY(50, 0, 100, 10, 10, 100));
        // A NaN value maps to Integer.MIN_VALUE instead of to a row.
        assertEquals(Integer.MIN_VALUE, VerticalScaleMath.linearValueToY(Double.NaN, 0, 100, 10, 10, 100));
        // Height 20 with two margins of 10 leaves no rows, and the method answers −1.
        assertEquals(-1, VerticalScaleMath.linearValueToY(50, 0, 100, 10, 10, 20));
    }

    @Test
    public void logScaleGivesEachDecadeTheSameHeight() {
        // 1 to 100 over 101 rows: 10 sits half way (50.5 rounds to 51).
        assertEquals(0, VerticalScaleMath.logValueToY(100, 1, 100, 0, 0, 101));
        // log10 of 10 is half of log10 100, so 10 falls half way down the 101 rows.
        assertEquals(51, VerticalScaleMath.logValueToY(10, 1, 100, 0, 0, 101));
        assertEquals(101, VerticalScaleMath.logValueToY(1, 1, 100, 0, 0, 101));
        // Back from rows: 100 steps from 100 down to 1, so row 50 reads 10.
        assertEquals(10.0, VerticalScaleMath.logYToValue(50, 1, 100, 0, 0, 101, null), 1e-9);
    }

    @Test
    public void logScaleAcrossZeroSplitsTheRows() {
        // Range 100, max 3, min -1: 74 positive rows, a zero row at 73, min on row 98.
        assertEquals(0, VerticalScaleMath.logValueToY(3, -1, 3, 0, 0, 100));
        // The zero row sits between the positive and negative parts, and both parts are measured
        // from it.
        assertEquals(73, VerticalScaleMath.logValueToY(0, -1, 3, 0, 0, 100));
        assertEquals(98, VerticalScaleMath.logValueToY(-1, -1, 3, 0, 0, 100));
    }
}
