/*
 * Runs OptionPanel's strike filter over seven strikes of a single maturity, with the underlying's
 * last price at 105. The Session's facets return an active record whose readDoubleField(last)
 * answers 105, and the OptionFactory's chains return the pairs built in setUp. shown sets the
 * filter type and range, applies the filter and lists each row of callPairs as its strike plus c
 * or p for the sides that kept a symbol. The tests compare those lists for in, near and out of the
 * money and for all strikes.
 */
package com.lanvofen.livecharts.newoptions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvofen.jmaf.blackscholes.InterestRates;
import com.lanvofen.jmaf.options.OptionChains;
import com.lanvofen.jmaf.options.OptionPair;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LiveChartsFactory;
import com.lanvofen.livecharts.applets.MonsoonFactory;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.struct.LCSessionProperties;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.Before;
import org.junit.Test;

/**
 * The option chain filter: with the underlying at 105, strikes below it are in the money for
 * calls and those above for puts; the first strikes past it on either side are near the money.
 */
public class OptionChainFilterTest {

    private static final DateTime MARCH = new DateTime(2025, 3, 21);
    private static final double[] STRIKES = {80, 90, 100, 110, 120, 130, 140};

    private OptionPanel panel;

    /** A stand-in answering every call with a default, or with answer when it gives one. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        // The answer function is asked first, and a null from it falls back to a default by return
        // type, so primitive methods never return a null that cannot be unboxed.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) -> {
            Object r = answer == null ? null : answer.apply(m, a);
            if (r != null)
                return r;
            Class<?> rt = m.getReturnType();
            if (rt == boolean.class) return false;
            if (rt == int.class) return 0;
            if (rt == long.class) return 0L;
            if (rt == double.class) return Double.NaN;
            if (rt == byte.class) return (byte) 0;
            // hashCode and equals use identity, so these proxies behave consistently as keys and
            // in collections.
            if (m.getName().equals("hashCode")) return System.identityHashCode(p);
            if (m.getName().equals("equals")) return p == a[0];
            // Interfaces outside java.* get a new proxy of their own, so chained calls keep
            // returning objects instead of null.
            if (rt.isInterface() && !rt.getName().startsWith("java."))
                return fake(rt, null);
            return null;
        });
    }

    @Before
    public void setUp() {
        MonsoonFactory monsoonFactory = new LiveChartsFactory();
        // The container supplies empty session properties and a LiveChartsFactory, and every other
        // call takes the defaults above.
        LCPadContainer container = fake(LCPadContainer.class, (m, a) ->
            m.getName().equals("getDefaultSessionProperties") ? new LCSessionProperties()
                : m.getName().equals("getMonsoonFactory") ? monsoonFactory : null);
        Session session = fake(Session.class, (m, a) -> {
            if (!m.getName().equals("getFacet"))
                return null;
            // Every facet, whatever class a[0] names, is a proxy whose getActiveRecordFor returns
            // a record with last = 105, the price all strikes are compared with.
            return fake((Class<?>) a[0], (m2, a2) ->
                m2.getName().equals("getActiveRecordFor") ? fake(com.lanvofen.jmaf.tuple.ActiveRecord.class,
                    (m3, a3) -> m3.getName().equals("readDoubleField") && a3[0] == StandardActiveFields.last ? 105.0 : null)
                    : null);
        });
        LiveChartState.create(container).setSession(session);

        List<OptionPair> pairs = new ArrayList<>();
        for (double strike : STRIKES)
            pairs.add(new OptionPair(MARCH, strike, "C" + (int) strike, "P" + (int) strike));
        OptionChains chains = fake(OptionChains.class, (m, a) -> {
            switch (m.getName()) {
                case "getAllOptionPairs": return pairs.toArray(new OptionPair[0]);
                case "getMaturities": return new DateTime[] {MARCH};
                default: return null;
            }
        });
        OptionFactory factory = new OptionFactory() {
            public OptionChains getOptionChains(String underlyingName) { return chains; }
            protected String getFilterType() { return "options"; }
        };
        // the client loads the interest rates at its start, before any pad exists
        if (InterestRates.getDefaultInterestRates() == null)
            InterestRates.load(new LCSessionProperties());
        panel = new OptionPanel(factory, null);
        panel.setSymbol("XYZ");
        // The filter is limited to the one maturity, and a near money count of 2 gives the two
        // strikes on each side seen in the near test.
        panel.getFilter().getExpirations().add(MARCH);
        panel.getFilter().setNearMoneyCount(2);
    }

    /** The strikes shown, with the side that does not match marked by a missing symbol. */
    private String[] shown(int type, int range) {
        panel.getFilter().setStrikeFilterType(type);
        panel.getFilter().setStrikeRange(range);
        panel.applyFilter();
        List<String> rows = new ArrayList<>();
        // Rows whose call symbol is "##" are skipped and never counted as strikes.
        for (OptionPair pair : panel.callPairs)
            if (!"##".equals(pair.getCallSymbol()))
                rows.add((int) pair.getStrikePrice() + ":" + (pair.getCallSymbol() != null ? "c" : "")
                    + (pair.getPutSymbol() != null ? "p" : ""));
        return rows.toArray(new String[0]);
    }

    @Test
    public void inTheMoney() {
        // With type 1 and range 0, strikes 80, 90 and 100 lie below 105 and keep only the call,
        // while 110 to 140 lie above and keep only the put.
        assertArrayEquals(new String[] {"80:c", "90:c", "100:c", "110:p", "120:p", "130:p", "140:p"}, shown(1, 0));
    }

    @Test
    public void nearTheMoneyIsTheNextStrikesOnEachSide() {
        // With range 1 and two near strikes, 90 and 100 below and 110 and 120 above remain, each
        // showing the side that is out of the money.
        assertArrayEquals(new String[] {"90:p", "100:p", "110:c", "120:c"}, shown(1, 1));
    }

    @Test
    public void outOfTheMoneyIncludesTheNearStrikes() {
        // Range 2 keeps the same sides as range 1 for every strike, the complement of range 0.
        assertArrayEquals(new String[] {"80:p", "90:p", "100:p", "110:c", "120:c", "130:c", "140:c"}, shown(1, 2));
    }

    @Test
    public void allStrikesShowsBothSides() {
        // Type 0 keeps both symbols on every row regardless of range, and index 2 is strike 100.
        String[] all = shown(0, 0);
        assertEquals(STRIKES.length, all.length);
        assertEquals("100:cp", all[2]);
    }
}
