/*
 * Builds server packets by hand, feeds them to CommunicationState.onRawPacket and checks what
 * reaches the session's communication listeners. setUp registers one listener that turns each
 * callback into an Object array whose first element names the kind. The only helper asserts that
 * exactly one such event of the expected kind arrived. Each packet is a one-byte code followed by
 * fields written with DataOutputStream, which is big-endian, and IOHelpers.writeString. The field
 * order must match the decoder's layout exactly, because a missing or extra field shifts every
 * later read.
 */
package com.lanvofen.jmafkit.marketcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.jmaf.util.SimpleTimeZoneOffset;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Server packets, built in the layouts CommunicationState decodes, reach the session's
 * communication listeners through the packet handlers.
 */
public class McSessionPacketsTest {
    /**
     * Built fresh for each test in setUp. The state decodes against it, and tearDown disposes it.
     */
    private McSession session;
    private CommunicationState state;
    /**
     * Each entry is one callback: index 0 holds the kind string, and the callback's arguments
     * follow in order. JUnit makes a new test instance per method, so the list starts empty in
     * every test.
     */
    private final List<Object[]> events = new ArrayList<Object[]>();

    @Before
    public void setUp() {
        // -10: the session waits for a connection type and opens no socket
        session = new McSession("127.0.0.1", 2812, "user", "key", -10);
        // Records the five callbacks the tests check. The tests read arguments by the positions
        // these arrays give them.
        session.addCommunicationListener(new CommunicationEventsAdapter() {
            @Override
            public void onQuotesSnapshot(SnapshotData data) {
                events.add(new Object[] {"snapshot", data});
            }

            @Override
            public void onQuotesSnapshotDelta(SnapshotData data) {
                events.add(new Object[] {"delta", data});
            }

            @Override
            public void onBarsSet(int requestId, String symbol, short interval, BarData[] bars) {
                events.add(new Object[] {"bars", requestId, symbol, interval, bars});
            }

            @Override
            public void onTimeAndSales(int requestId, String symbol, BarData[] ticks, boolean moreData) {
                events.add(new Object[] {"ticks", requestId, symbol, ticks, moreData});
            }

            @Override
            public void onNewsStories(int requestId, McNewsStory[] stories) {
                // the session releases the stories after the listeners, so read them here
                events.add(new Object[] {"news", requestId, stories[0].getValue(StandardNewsFields.headlineField), stories[0].getId()});
            }
        });
        // a connection type with no transport: the state decodes packets handed to it directly
        session.connectionType = 99;
        state = new CommunicationState(session);
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones. The McSymbolInfo objects made in tests are
        // disposed inside those tests.
        session.dispose();
    }

    /**
     * Writes the one-byte packet code and returns the stream for the caller to append the body.
     * DataOutputStream writes straight through to the buffer, so buffer.toByteArray() sees every
     * field without a flush.
     */
    private static DataOutputStream packet(ByteArrayOutputStream buffer, int code) throws IOException {
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(code);
        return out;
    }

    /**
     * Fails if no callback fired, if more than one fired, or if the one that fired is of another
     * kind. Otherwise it returns that record for the test to index.
     */
    private Object[] only(String kind) {
        assertEquals(1, events.size());
        assertEquals(kind, events.get(0)[0]);
        return events.get(0);
    }

    @Test
    public void barsReachTheRequestWithTheirValues() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Code 67 carries bars: request id, symbol, interval, bar count, then for each bar its
        // start time and six doubles in the order shown.
        DataOutputStream out = packet(buffer, 67);
        out.writeInt(7);                      // request id
        IOHelpers.writeString(out, "ABC");
        out.writeShort(1);                    // bar interval
        out.writeShort(1);                    // bar count
        out.writeInt(86400);                  // start time, seconds
        out.writeDouble(10.0);                // open
        out.writeDouble(12.0);                // high
        out.writeDouble(9.5);                 // low
        out.writeDouble(11.0);                // close
        out.writeDouble(5000.0);              // volume (a double from protocol 244)
        out.writeDouble(3.0);                 // open interest

        state.onRawPacket(buffer.toByteArray());

        Object[] e = only("bars");
        // For bars, index 1 is the request id, 2 the symbol, 3 the interval and 4 the BarData
        // array.
        assertEquals(7, e[1]);
        assertEquals("ABC", e[2]);
        BarData bar = ((BarData[]) e[4])[0];
        assertEquals(12.0, bar.high, 0.0);
        assertEquals(11.0, bar.close, 0.0);
        assertEquals(5000.0, bar.volume, 0.0);
        assertEquals(3, bar.openInterest);
    }

    @Test
    public void unreadableBarsTurnIntoANoDataError() throws IOException {
        // An array, so the anonymous listener can store values that the test reads afterwards.
        final int[] error = new int[2];
        session.addCommunicationListener(new CommunicationEventsAdapter() {
            @Override
            public void onBarsWithClientDataError(int requestId, int code, String text) {
                error[0] = requestId;
                error[1] = code;
            }
        });
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = packet(buffer, 67);
        out.writeInt(8);
        IOHelpers.writeString(out, "ABC");
        out.writeShort(1);
        out.writeShort(2);                    // two bars announced, none sent

        // The header announces two bars but the bytes end right after it. The test expects this
        // shortfall to come back as an error carrying request id 8 and McSession.noValue.
        state.onRawPacket(buffer.toByteArray());

        assertEquals(8, error[0]);
        assertEquals(McSession.noValue, error[1]);
        // No onBarsSet reached the recording listener. The error listener writes only into error,
        // never into events.
        assertTrue(events.isEmpty());
    }

    @Test
    public void tradeTicksReachTheRequestAsTheLastChunk() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Code 70 carries trade ticks: request id, symbol, tick count, a last-chunk byte, then for
        // each tick its time, a type byte, price, size, cumulative volume and publisher.
        DataOutputStream out = packet(buffer, 70);
        out.writeInt(9);                      // request id
        IOHelpers.writeString(out, "ABC");
        out.writeInt(1);                      // tick count
        out.writeByte(1);                     // 1: no more packets for this request
        out.writeInt(86400);                  // tick time
        out.writeByte('T');
        out.writeDouble(10.25);               // price
        out.writeInt(300);                    // size
        out.writeInt(9000);                   // cumulative volume
        IOHelpers.writeString(out, "XN");     // publisher

        state.onRawPacket(buffer.toByteArray());

        Object[] e = only("ticks");
        assertEquals(9, e[1]);
        // The last-chunk byte 1 arrives as moreData false, so the flag passed on is the inverse of
        // the byte.
        assertEquals(Boolean.FALSE, e[4]);     // no more data
        BarData tick = ((BarData[]) e[3])[0];
        assertEquals(10.25, tick.lastPrice, 0.0);
        // intVolume takes the trade size of 300, not the cumulative 9000.
        assertEquals(300, tick.intVolume);
        assertEquals("XN", tick.exchange);
    }

    @Test(timeout = 20000)
    public void moreTicksThanAShortHoldsAreAllRead() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = packet(buffer, 70);
        out.writeInt(9);                      // request id
        IOHelpers.writeString(out, "ABC");
        out.writeInt(40000);                  // tick count, past 32767
        out.writeByte(1);                     // no more packets for this request
        // The last cumulative volume is 100 * 40000 = 4,000,000, well within an int.
        for (int i = 0; i < 40000; i++) {
            out.writeInt(86400 + i);          // tick time
            out.writeByte('T');
            out.writeDouble(10.25);           // price
            out.writeInt(100);                // size
            out.writeInt(100 * (i + 1));      // cumulative volume
            IOHelpers.writeString(out, "XN"); // publisher
        }

        state.onRawPacket(buffer.toByteArray());

        // All 40000 ticks arrive in one callback. A count squeezed into a short would have become
        // 40000 - 65536 = -25536.
        assertEquals(40000, ((BarData[]) only("ticks")[3]).length);
    }

    @Test
    public void aStreamedHeadlineCarriesItsPackedId() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Code 37 is a streamed headline: text, time, source and story number. It has no request
        // id field.
        DataOutputStream out = packet(buffer, 37);
        IOHelpers.writeString(out, "Rates unchanged");
        out.writeInt(86400);                  // time
        out.writeInt(3);                      // source
        out.writeInt(42);                     // story number

        state.onRawPacket(buffer.toByteArray());

        Object[] e = only("news");
        // With no request id in the packet, the story reaches listeners with -1.
        assertEquals(-1, e[1]);
        assertEquals("Rates unchanged", e[2]);
        // Compared against makeId on the same source 3 and story number 42, so the test holds for
        // whatever packing makeId uses.
        assertEquals(McNewsStory.makeId(3, 42), e[3]);
    }

    @Test
    public void aDeltaCarriesOnlyItsTaggedFields() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Code 18 is a delta: symbol, a count byte, then that many pairs of a tag byte and an int
        // value.
        DataOutputStream out = packet(buffer, 18);
        IOHelpers.writeString(out, "ABC");
        out.writeByte(2);                     // field count
        out.writeByte(3);                     // tag 3: last
        out.writeInt(1235);
        out.writeByte(5);                     // tag 5: volume
        out.writeInt(1000);

        state.onRawPacket(buffer.toByteArray());

        SnapshotData data = (SnapshotData) only("delta")[1];
        assertEquals("ABC", data.symbol);
        // Delta values stay raw Integers, while the snapshot test casts lastPrice to Price.
        assertEquals(1235, data.fields.get(StandardActiveFields.lastPrice));
        assertEquals(1000, data.fields.get(StandardActiveFields.volume));
        assertEquals("ABC", data.fields.get(StandardActiveFields.symbol));
        assertEquals(0, data.fields.get(StandardActiveFields.status6));   // no trade time: not a trade
        // Four entries: the two tagged values plus symbol and status6, which the decoder adds
        // itself. No other field is filled in.
        assertEquals(4, data.fields.size());
    }

    @Test
    public void aSnapshotScalesPricesByItsBaseCodeAndDerivesItsLabels() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Code 16 is a full snapshot. Every field the decoder reads must be written, even the ones
        // this test never checks, or every later read would be off.
        DataOutputStream out = packet(buffer, 16);
        IOHelpers.writeString(out, "ABC");
        IOHelpers.writeString(out, "H");      // base code: the last digit counts eighths
        // Index 3 (last) gets 1235 and the rest get 1000. Under base code H, 1000 reads as 100 +
        // 0/8 = 100.0.
        for (int i = 0; i < 11; i++)          // open, high, low, last, close, volume, trade size, bid, bid size, ask, ask size
            out.writeInt(i == 3 ? 1235 : 1000);
        IOHelpers.writeString(out, "EX");     // exchange
        IOHelpers.writeString(out, "Alpha Corp");
        IOHelpers.writeString(out, "Alpha Corporation");
        IOHelpers.writeString(out, "USD");
        out.writeInt(1000);                   // reference low
        out.writeInt(1000);                   // reference high
        out.writeInt(86400);                  // trade time
        out.writeByte(0);                     // halted
        out.writeByte(0);                     // settled
        IOHelpers.writeString(out, "");       // price unit
        out.writeInt(1000);                   // contract high
        out.writeInt(1000);                   // contract low
        IOHelpers.writeString(out, "Exchange");
        out.writeInt(0);                      // open interest
        // The numbered notes mark groups of fields. Their values are zero or empty because no
        // assertion reads them; they are written only to keep the layout aligned.
        out.writeInt(0); out.writeInt(0);     // 203: settlement time and volume
        IOHelpers.writeString(out, "");       // 204: contract type
        out.writeInt(0); out.writeInt(0); out.writeInt(0); out.writeInt(0);
        IOHelpers.writeString(out, "ABC A1-EX"); // 205: full symbol
        for (int i = 0; i < 7; i++) out.writeInt(0);   // 207
        for (int i = 0; i < 3; i++) out.writeInt(0);   // 209
        out.writeInt(-300);                   // 213: time zone
        out.writeDouble(0); out.writeDouble(0);        // 220: dividend, yield
        IOHelpers.writeString(out, "");
        out.writeDouble(0); out.writeDouble(0); out.writeDouble(0);
        out.writeInt(0); out.writeInt(0); out.writeInt(0);
        out.writeDouble(0);
        out.writeInt(0);                      // delay minutes
        out.writeInt(0); out.writeDouble(0);  // 222
        out.writeDouble(0);                   // 224
        out.writeInt(1000); out.writeInt(1000); // 225
        out.writeInt(0);                      // 226: market status
        out.writeInt(49);                     // 229: stock type '1'
        out.writeInt(0); out.writeInt(27);    // 230: listing date, 27 eighths
        out.writeInt(0); out.writeInt(0); out.writeInt(0); // 231
        IOHelpers.writeString(out, "");
        out.writeDouble(0); out.writeInt(0);
        IOHelpers.writeString(out, "");       // 232: sector
        IOHelpers.writeString(out, "");       // industry
        out.writeInt(0);                      // 235
        out.writeInt(0);                      // 238: session date
        out.writeDouble(0);                   // 240
        IOHelpers.writeString(out, "");
        out.writeInt(1000);                   // 241: vwap
        out.writeInt(1000); out.writeInt(1000); // 245
        out.writeDouble(0); out.writeInt(0); out.writeDouble(0); out.writeInt(0); // 248
        out.writeInt(0); out.writeInt(0);     // 251
        out.writeInt(0); out.writeInt(0); out.writeInt(0);   // 254
        out.writeDouble(0); out.writeDouble(0); out.writeDouble(0);
        out.writeInt(Integer.MAX_VALUE); out.writeInt(Integer.MAX_VALUE);
        for (int i = 0; i < 16; i++) out.writeByte(0);        // 255: indicators

        state.onRawPacket(buffer.toByteArray());

        SnapshotData data = (SnapshotData) only("snapshot")[1];
        assertEquals("ABC", data.symbol);
        assertEquals("Alpha Corp", data.fields.get(StandardActiveFields.description));
        // 1235 under base code H splits into 123 and a last digit of 5 eighths, giving 123 + 5/8 =
        // 123.625.
        assertEquals(123.625, ((Price) data.fields.get(StandardActiveFields.lastPrice)).getValue(), 0.0);
        assertEquals(12, data.fields.get(StandardActiveFields.category));
        // The 27 eighths written at 230 give 27 / 8 = 3 remainder 3, shown as "3 3/8".
        assertEquals("3 3/8", data.fields.get(StandardActiveFields.fractionText));
        // Expected from the full symbol "ABC A1-EX". For expirationLabel the test only checks that
        // a value is present.
        assertEquals("ABC-EX", data.fields.get(StandardActiveFields.rootSymbol));
        assertNotNull(data.fields.get(StandardActiveFields.expirationLabel));
    }

    @Test
    public void theZoneOffsetOfTheSymbolInfoIsTheSymbolsGmtOffset() throws IOException {
        McSymbolInfo info = new McSymbolInfo(session, "ABC");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Code 32 carries symbol info: request id, symbol, a session count with each session's
        // start and end as hour and minute bytes, then a time zone name, a zone offset short,
        // daylight-saving data and a split count.
        DataOutputStream out = packet(buffer, 32);
        out.writeInt(Integer.MIN_VALUE);      // request id of a symbol info not yet requested
        IOHelpers.writeString(out, "ABC");
        out.writeByte(1);                     // one session, 14:30 to 21:00
        out.write(new byte[] {14, 30, 21, 0});
        out.writeInt(0);
        out.writeByte(62);                    // session type
        out.writeInt(0);                      // holidays
        IOHelpers.writeString(out, "America/New_York");
        out.writeShort(-300);                 // zone offset
        out.writeShort(0);                    // daylight saving amount
        out.write(new byte[10]);              // no daylight saving rule
        out.writeInt(0);                      // splits

        state.onRawPacket(buffer.toByteArray());

        // The short -300 from the packet comes back unchanged as the GMT offset.
        assertEquals(-300, info.getGMTOffset());
        // Not in a finally block, so a failed assertion skips it. tearDown still disposes the
        // session.
        info.dispose();
    }

    @Test
    public void aUtcSessionStartingAtMidnightKeepsItsWeekdays() {
        // an empty day mask is shifted by the zone offset; 00:00 to 10:00 stays within one day
        McSymbolInfo info = new McSymbolInfo(session, "ABC");
        // The zero offset is set before the sessions arrive, so the session of minutes 0 to 600
        // starts at midnight with nothing to shift it across a day boundary.
        info.onTimeZoneOffsetChanged(new SimpleTimeZoneOffset(0));
        // Passes Integer.MIN_VALUE as the request id, as the packet test does, with null for the
        // three remaining arguments.
        info.onSymbolInfo(Integer.MIN_VALUE, "ABC", new SessionInfo[] {new SessionInfo(0, 0, 600)}, null, null, null);

        assertEquals(31, info.getTradingSessions()[0].getSessionDayMap());
        info.dispose();
    }
}
