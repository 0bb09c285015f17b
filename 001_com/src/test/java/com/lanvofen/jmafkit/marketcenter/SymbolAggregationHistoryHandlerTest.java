/*
 * Checks that asking a handler for a bar whose date falls inside a request it is already tracking
 * adds the listener to that request instead of queuing a new one. The session points at a local
 * server socket, so its aggregator can be built without any data arriving. The test puts the
 * request into the handler's active list by hand before asking for the date.
 */
package com.lanvofen.jmafkit.marketcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.util.DateTime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * A date inside a request already on its way joins that request.
 */
public class SymbolAggregationHistoryHandlerTest {
    @Test
    public void aDateInsideAnActiveRequestJoinsIt() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the session's
        // one connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        McSession session = new McSession("127.0.0.1", server.getLocalPort(), "user", "key", 0);
        try {
            McHistoricBarsAggregator aggregator = session.getHistoricBarsAggregator();
            SymbolAggregationHistoryHandler handler = new SymbolAggregationHistoryHandler(aggregator, aggregator, "IBM", Aggregation.daily);
            McHistoricBarsAggregator.BarsRequest active = aggregator.new BarsRequest("IBM", Aggregation.daily, new DateTime(2020, 1, 1), new DateTime(2020, 1, 10));
            handler.activeRequests.addElement(active);
            HistoricBarListener listener = bar -> { };
            // The fifth day lies between the active request's first and tenth days, so this date
            // should join that request.
            handler.requestBar(new DateTime(2020, 1, 5), listener);
            assertTrue(active.listeners.containsKey(listener));
            assertEquals(0, handler.pendingRequests.size());
        } finally {
            // The session is disposed before the socket it connects to is closed.
            session.dispose();
            server.close();
        }
    }
}
