/*
 * Drives a MarketDepthMBBProvider directly through its onAdded, onRemoved and onUpdated listener
 * calls, then checks the entries it reports for the side chosen by the boolean flag.
 */
package com.lanvofen.jmaf.marketdepth;

import org.junit.Test;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;

public class MarketDepthMBBProviderTest {

    private static MarketDepthMBBProvider aggregate() {
        // A wrapped provider with an empty book; the aggregated one is fed through its listener calls.
        MarketDepthProvider empty = (MarketDepthProvider) Proxy.newProxyInstance(MarketDepthProvider.class.getClassLoader(),
            new Class[] { MarketDepthProvider.class },
            (proxy, method, args) -> method.getReturnType() == int.class ? 0
                : method.getName().equals("getEntries") ? new MarketDepthData[0] : null);
        // The proxy answers every int method with 0, getEntries with an empty array and everything
        // else with null, so only the calls made in each test shape the aggregated book.
        return new MarketDepthMBBProvider(null, empty);
    }

    @Test
    public void removingOneOfTwoOrdersKeepsTheOtherInItsLevel() {
        MarketDepthMBBProvider book = aggregate();
        MarketDepthData first = new MarketDepthData("ABC", null, true, 100, 10.25, "T");
        book.onAdded(first);
        book.onAdded(new MarketDepthData("ABC", null, true, 50, 10.25, "T"));
        // Removing the 100-size order at 10.25 must leave one entry that holds only the 50-size
        // order.
        book.onRemoved(first);
        assertEquals(1, book.getCount(true));
        assertEquals(50, book.getEntry(0, true).getSize());
    }

    @Test
    public void movingOneOfTwoOpenOrdersKeepsTheOtherOpen() {
        MarketDepthMBBProvider book = aggregate();
        book.onAdded(new MarketDepthData("ABC", null, false, 100, 10.25, "T"));
        book.onAdded(new MarketDepthData("ABC", null, false, 50, 10.25, "T"));
        book.onUpdated(new MarketDepthData("ABC", null, false, 50, 10.25, "T"));
        assertEquals(2, book.getCount(false));
        // 100 + 50 = 150, so updating one order must neither drop nor double either of them.
        assertEquals(150, book.getEntry(0, false).getSize() + book.getEntry(1, false).getSize());
    }
}
