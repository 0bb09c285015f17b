/*
 * Checks that disposing one tick series of an instrument leaves another tick series of the same
 * instrument cached, when the two fetches differ only in their last argument. The session gets a
 * price provider and extra parameters before any series is fetched. The final fetch with the first
 * argument must return the very same object as the first fetch.
 */
package com.lanvofen.jmafkit.pats;

import static org.junit.Assert.assertSame;

import com.lanvofen.imaf.widget.extintegration.ExtPriceProvider;
import com.lanvofen.imaf.widget.extintegration.Instrument;
import com.lanvofen.imaf.widget.extintegration.InstrumentExpiry;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.TimeSeries;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class PatsSessionTest {

    @Test
    public void releasingOneTickSeriesKeepsTheOtherFiltersSeries() {
        PatsSession session = new PatsSession("127.0.0.1", 1, "pats", "pats123");
        // The provider lists one instrument under one exchange key, and its subscribe and
        // unsubscribe calls do nothing.
        session.setExtPriceProvider(new ExtPriceProvider() {
            public void subscribePrice(InstrumentExpiry instrument) { }
            public void unsubscribePrice(InstrumentExpiry instrument) { }
            public Map getInstruments() {
                return Collections.singletonMap("NYMEX", Arrays.asList(new Instrument("NYMEX", "Crude Oil", "CL")));
            }
        });
        Properties params = new Properties();
        params.setProperty("st.NYMEX/CL", "CL/-CE");
        // The parameters are set before the fetches, so the fetches see them.
        session.setAdditionalParameters(params);
        RawSymbolName crude = new RawSymbolName("NYMEX/Crude Oil/DEC26");
        TimeSeries trades = session.fetchTimeSeries(crude, Aggregation.tick, 0, false, false, false, 1);
        // This fetch differs from the one above only in its last argument, so the two calls yield
        // two series.
        TimeSeries quotes = session.fetchTimeSeries(crude, Aggregation.tick, 0, false, false, false, 2);

        // Only the second series is released here.
        quotes.dispose();

        // assertSame needs object identity, so a series rebuilt after the dispose would fail this
        // check.
        assertSame(trades, session.fetchTimeSeries(crude, Aggregation.tick, 0, false, false, false, 1));
    }
}
