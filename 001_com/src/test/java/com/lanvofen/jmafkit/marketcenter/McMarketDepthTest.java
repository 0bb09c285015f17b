/*
 * Feeds book updates straight into an McMarketDepth through onMarketDepth, using a session that
 * never connects, and checks the bid side that results. setUp builds the session, hands it to
 * LiveChartState and then builds the depth for ABC. tearDown disposes the session after each test.
 */
package com.lanvofen.jmafkit.marketcenter;

import static org.junit.Assert.assertEquals;

import com.lanvofen.jmaf.marketdepth.MarketDepthData;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.runtime.LiveChartState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Book updates as the session hands them to a market depth object.
 */
public class McMarketDepthTest {
    private McSession session;
    private McMarketDepth depth;

    @Before
    public void setUp() {
        // -10: the session waits for a connection type and opens no socket
        session = new McSession("127.0.0.1", 2812, "user", "key", -10);
        LiveChartState.create(null).setSession(session);
        depth = new McMarketDepth(session, "ABC", (byte) 1, 0, 0, 0);
    }

    @After
    public void tearDown() {
        session.dispose();
    }

    /**
     * Every entry shares the time 86400000 ms (one day), size 100 and exchange EX, so calls differ
     * only in market maker, price and update code.
     */
    private void send(String mmid, double price, int update) {
        depth.onMarketDepth("ABC", (byte) 1, new MarketDepthData(mmid, new DateTime(86400000L), true, 100, price, "EX"), (byte) update);
    }

    @Test(timeout = 10000)
    public void aClosedBidIsRemovedFromTheBook() {
        send("A", 10.0, 2);                   // add
        send("B", 9.0, 2);
        send("C", 8.0, 2);
        send("C", 8.0, 8);                    // mark C not open
        send("C", 8.0, 1);                    // remove C

        // Of A at 10.0, B at 9.0 and C at 8.0, only A and B remain; B at index 1 means A, the
        // higher bid, sits at index 0.
        assertEquals(2, depth.getCount(true));
        assertEquals("B", depth.getEntry(1, true).getMMID());
    }
}
