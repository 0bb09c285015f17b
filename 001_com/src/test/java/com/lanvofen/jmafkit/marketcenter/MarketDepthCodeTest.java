/*
 * Checks MarketDepthCode.mapDepthType, which maps a source code plus a level and a grouping value
 * to a depth type. For some sources the source alone decides the result; for others, the level and
 * grouping must match a row of its table.
 */
package com.lanvofen.jmafkit.marketcenter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MarketDepthCodeTest {

    @Test
    public void nonCanadianSourcesMapBySourceAlone() {
        assertEquals(1, MarketDepthCode.mapDepthType(1, 7, 9));
        assertEquals(4, MarketDepthCode.mapDepthType(0, 100, 200));
    }

    @Test
    public void canadianSourcesNeedLevelAndGroupingToMatch() {
        assertEquals(12, MarketDepthCode.mapDepthType(2, 101, 202));
        assertEquals(23, MarketDepthCode.mapDepthType(2, 100, 201));
        assertEquals(5, MarketDepthCode.mapDepthType(10, -100, -200));
        // no row for this combination
        assertEquals(2, MarketDepthCode.mapDepthType(10, 100, 200));
    }
}
