/*
 * Runs McSession against an in-process MarketDataServer, one request family per test: quotes, time
 * and sales, bars, ticks, depth, news, option chains and reconnection. setUp starts the server on
 * port 0, connect builds a session on the chosen port and registers it with LiveChartState, and
 * tearDown disposes the session before closing the server. Replies arrive asynchronously, so every
 * check polls through await instead of asserting once.
 */
package com.lanvofen.jmafkit.marketcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.marketdepth.MarketDepthProvider;
import com.lanvofen.jmaf.news.NewsCollection;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.news.StandardNewsFilter;
import com.lanvofen.jmaf.options.OptionChains;
import com.lanvofen.jmaf.timesales.TimeSalesProvider;
import com.lanvofen.jmaf.timesales.TimeSalesRequestData;
import com.lanvofen.jmaf.timesales.TimeSalesUtil;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.runtime.LiveChartState;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.marketdata.MarketDataServer;

/**
 * McSession against the market-data server stand-in, one request family per test. EURUSD-FX is
 * used where live trades are needed, since the stand-in's forex market trades every day.
 */
public class McSessionStandInTest {
    /**
     * Replaced in two tests that restart it, on other data or on a fixed port; tearDown closes
     * whichever instance is current.
     */
    private MarketDataServer server;
    /**
     * Null until connect runs, which is why tearDown checks it before disposing.
     */
    private McSession session;

    @Before
    public void setUp() throws Exception {
        server = MarketDataServer.start(0);
    }

    @After
    public void tearDown() {
        if (session != null)
            session.dispose();
        if (server != null)
            server.close();
    }

    private McSession connect(int port) {
        // Connection type 0 makes a socket connection, unlike the tests that pass -10; the key
        // comes from MarketDataServer.keyFor for the user demo.
        session = new McSession("127.0.0.1", port, "demo", MarketDataServer.keyFor("demo"), 0);
        LiveChartState.create(null).setSession(session);
        return session;
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, and stops as soon as the condition holds; it
     * then asserts once more so a timeout fails under the given name.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++)
            Thread.sleep(50);
        assertTrue(what, condition.call());
    }

    @Test
    public void quoteSnapshotThenDeltas() throws Exception {
        connect(server.getPort());
        ActiveRecord record = session.getActiveRecordFor(new RawSymbolName("EURUSD-FX"));
        AtomicInteger changes = new AtomicInteger();
        record.addActiveRecordListener((ar, fields) -> changes.incrementAndGet());
        // Status 0 with a positive last price marks the snapshot; the volume read next is the
        // baseline a later delta must exceed.
        await("snapshot", () -> record.getStatus() == 0 && record.readDoubleField(StandardActiveFields.last) > 0);
        int volume = record.readIntField(StandardActiveFields.volume);
        await("delta", () -> record.readIntField(StandardActiveFields.volume) > volume);

        ActiveRecord unknown = session.getActiveRecordFor(new RawSymbolName("NOSUCH"));
        // An unknown symbol must end in status 2 rather than stay pending.
        await("unknown symbol", () -> unknown.getStatus() == 2);
    }

    @Test
    public void releasedSnapshotRecordLeavesLiveUpdatesFlowing() throws Exception {
        connect(server.getPort());
        ActiveRecord live = session.getActiveRecordFor(new RawSymbolName("EURUSD-FX"));
        await("snapshot", () -> live.getStatus() == 0);
        // A record fetched with true is disposed at once; the earlier live record must keep
        // receiving deltas after that.
        session.getActiveRecordFor(new RawSymbolName("EURUSD-FX"), true).dispose();
        Thread.sleep(1000);                  // deltas already under way when the snapshot record went
        int volume = live.readIntField(StandardActiveFields.volume);
        await("delta after the snapshot record was released", () -> live.readIntField(StandardActiveFields.volume) > volume);
    }

    @Test
    public void tradeIsALiveTimeAndSalesRow() throws Exception {
        // forex adds no trade rows, so a stock, on the stand-in's data with every exchange open all week
        Path dir = Files.createTempDirectory("marketdata");
        for (String name : new String[] {"exchanges.txt", "instruments.txt", "options.txt", "news.txt"}) {
            String text = new String(MarketDataServer.class.getResourceAsStream("/standin/marketdata/" + name).readAllBytes(), StandardCharsets.UTF_8);
            // Every line ending in two HH:MM times and an optional run of digits becomes 00:00 to
            // 23:59 with days 1234567, so each exchange stays open all day, every day.
            Files.write(dir.resolve(name), text.replaceAll(";\\d\\d:\\d\\d;\\d\\d:\\d\\d(;\\d+)?\n", ";00:00;23:59;1234567\n").getBytes(StandardCharsets.UTF_8));
        }
        // The server started in setUp is closed first, and the new one reads the rewritten files
        // from marketdata.dir.
        server.close();
        System.setProperty("marketdata.dir", dir.toString());
        try {
            server = MarketDataServer.start(0);
        } finally {
            // Cleared in finally so later tests start on the default data, even if start throws.
            System.clearProperty("marketdata.dir");
        }
        connect(server.getPort());
        TimeSalesRequestData today = new TimeSalesRequestData("IBM");   // as the pad asks: today, live
        // Today's range comes from TimeSalesUtil.DateTimeInfo, with unlimited history, so the
        // request covers both stored history and live rows.
        today.setTimeFrom(new TimeSalesUtil.DateTimeInfo().getTimeFrom());
        today.setTimeTo(new TimeSalesUtil.DateTimeInfo().getTimeTo());
        today.setUnlimitedHistory(true);
        TimeSalesProvider timeSales = session.getTimeSalesFor(today);
        await("history", () -> timeSales.getHistoricalCount() > 0);
        // A live row must also carry a positive size to count as a trade.
        await("live trade row", () -> timeSales.getRealTimeCount() > 0 && timeSales.getRealTimeData(0).getSize() > 0);
    }

    @Test
    public void barsOfTheTrades() throws Exception {
        connect(server.getPort());
        TimeSeries bars = session.createDefaultTimeSeries(new RawSymbolName("IBM"), Aggregation.daily, 0);
        // More than 200 daily bars must load, not just any reply.
        await("daily bars", () -> bars.getStatus() == 0 && bars.getBarCount() > 200);
    }

    @Test
    public void ticksAreTrades() throws Exception {
        connect(server.getPort());
        TimeSeries ticks = session.createDefaultTimeSeries(new RawSymbolName("MSFT"), Aggregation.tick, 0);
        await("ticks", () -> ticks.getStatus() == 0 && ticks.getBarCount() > 100);
    }

    @Test
    public void depthBook() throws Exception {
        connect(server.getPort());
        MarketDepthProvider depth = session.getMarketDepthFor("EURUSD-FX", 0, 0, 0);
        // Five levels on each side; true is the bid side, whose best price must sit below the best
        // ask.
        await("book", () -> depth.getCount(true) == 5 && depth.getCount(false) == 5);
        assertTrue(depth.getEntry(0, true).getPrice() < depth.getEntry(0, false).getPrice());
    }

    @Test
    public void newsHeadlinesAndStory() throws Exception {
        connect(server.getPort());
        // The test waits for the connection before it creates the news collection.
        await("connected", () -> session.isConnected());
        NewsCollection news = session.createNewsCollectionFor(new StandardNewsFilter(), 50, 4, false);
        await("headlines", () -> news.getStories().length >= 5);
        NewsStory story = news.getStories()[0];
        // The result of this first getBody call is not checked; the await below polls getBody
        // until the text is longer than 20 characters.
        story.getBody();
        await("story", () -> story.getBody().getText() != null && story.getBody().getText().length() > 20);
    }

    @Test
    public void optionChain() throws Exception {
        connect(server.getPort());
        OptionChains chains = session.getOptionChainsFor(new RawSymbolName("IBM"));
        await("chain", () -> chains.getStatus() == 0);
        // The chain must hold 15 option pairs spread over 3 maturities.
        assertEquals(3, chains.getMaturities().length);
        assertEquals(15, chains.getAllOptionPairs().length);
    }

    @Test
    public void reconnectsAfterFailedConnectAndDrop() throws Exception {
        int port;
        // Opening and closing a ServerSocket on port 0 gives a port with nothing listening on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        connect(port);                       // nothing listens yet: the connect fails
        // The first connect has already failed by the time the server appears, so the session must
        // retry on its own.
        Thread.sleep(1000);
        // Closes the server from setUp so a new one can start on the reserved port.
        server.close();
        server = MarketDataServer.start(port);
        await("connected after failed connect", () -> session.isConnected());
        // After the server drops the link, the session must first report that it is not connected,
        // then connect again without being told to.
        server.dropConnections();
        await("dropped", () -> !session.isConnected());
        await("connected again", () -> session.isConnected());
    }
}
