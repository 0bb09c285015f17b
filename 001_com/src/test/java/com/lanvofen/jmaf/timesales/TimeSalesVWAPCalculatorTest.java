/*
 * Runs TimeSalesVWAPCalculator over a scripted set of time-and-sales ticks. It checks that the
 * calculator sums only the trades inside the time window and price limits. TradesSession is opened
 * through JmafSessionManager and set on a LiveChartState, and the calculator asks its
 * TimeSalesProvider for ticks. Each requestTicks call puts one more batch at the front of the held
 * list and fires a status change to registered listeners. The calculator then reads the ticks back
 * by index.
 */
package com.lanvofen.jmaf.timesales;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.session.SessionFacet;
import com.lanvofen.jmaf.session.manager.JmafSessionManager;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.runtime.LiveChartState;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimeSalesVWAPCalculatorTest {
    /**
     * These are the ids returned by getTypeId; the calculator tells trades from quotes by this
     * value.
     */
    private static final byte TRADE = 2;
    private static final byte QUOTE = 1;
    private static final DateTime DAY = new DateTime(2026, 3, 2);

    private static long at(int hour, int minute) {
        // Milliseconds from the start of DAY, so at(10, 30) is 10 × 3600000 + 30 × 60000 =
        // 37800000 ms past it.
        return DAY.getTotalMilliseconds() + hour * 3600000L + minute * 60000L;
    }

    private static TimeSalesInfo tick(final byte type, final int size, final double price, final long time) {
        return (TimeSalesInfo) Proxy.newProxyInstance(TimeSalesInfo.class.getClassLoader(), new Class[] { TimeSalesInfo.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("getTypeId")) return type;
                        if (name.equals("getSize")) return size;
                        if (name.equals("getPrice")) return price;
                        if (name.equals("getDateTime")) return new DateTime(time);
                        if (name.equals("getTimestamp")) return time;
                        // Any method the ticks do not script throws, so a calculator call outside
                        // these five fails the test.
                        throw new UnsupportedOperationException(name);
                    }
                });
    }

    /** Two batches of ticks, the newer first; each request puts the next batch in front. */
    static final List<List<TimeSalesInfo>> BATCHES = Arrays.asList(
            Arrays.asList(tick(TRADE, 300, 10.4, at(10, 20)), tick(QUOTE, 500, 11.0, at(10, 25)),
                    tick(TRADE, 0, 10.5, at(10, 28)), tick(TRADE, 50, 50.0, at(10, 29)), tick(TRADE, 100, 10.0, at(10, 30))),
            Arrays.asList(tick(TRADE, 1000, 9.0, at(9, 0)), tick(TRADE, 200, 10.1, at(9, 45))));

    /** A session whose time-and-sales provider hands out BATCHES one request at a time. */
    public static class TradesSession implements Session, TimeSalesSession {
        /**
         * The name from the openSession argument array is not used; getName always answers
         * "trades".
         */
        public TradesSession(String name) {
        }

        public SessionFacet getFacet(Class facetInterface) {
            return facetInterface.isInstance(this) ? (SessionFacet) this : null;
        }

        public Session getSession() {
            return this;
        }

        public String getName() {
            return "trades";
        }

        public void dispose() {
        }

        /**
         * Each call builds a new provider with its own held list, listener list and batch counter,
         * so separate requests never share ticks.
         */
        public TimeSalesProvider getTimeSalesFor(TimeSalesRequestData requestData) {
            final List<TimeSalesInfo> held = new ArrayList<TimeSalesInfo>();
            final List<StatusListener> listeners = new ArrayList<StatusListener>();
            // A one-element array serves as a counter the anonymous handler can change, since
            // captured locals must be effectively final.
            final int[] served = { 0 };
            return (TimeSalesProvider) Proxy.newProxyInstance(TimeSalesProvider.class.getClassLoader(),
                    new Class[] { TimeSalesProvider.class }, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            String name = method.getName();
                            if (name.equals("getCount")) return held.size();
                            // The index arrives boxed as an Integer. Once the older batch has been
                            // put in front, index 0 is the oldest held tick.
                            if (name.equals("getTimeSalesData")) return held.get((Integer) args[0]);
                            if (name.equals("getStatus")) return 0;
                            // There is no return here, so this call falls through to the null
                            // returned at the end.
                            if (name.equals("addStatusListener")) listeners.add((StatusListener) args[0]);
                            if (name.equals("requestTicks")) {
                                // Once both batches have been served, further requests add nothing
                                // and send no notice.
                                if (served[0] < BATCHES.size()) {
                                    // The first request holds the 10:20 to 10:30 batch. The second
                                    // puts the 9:00 and 9:45 trades ahead of it, giving seven
                                    // ticks ordered from oldest to newest.
                                    held.addAll(0, BATCHES.get(served[0]++));
                                    // Listeners are notified from a copy, so one that removes
                                    // itself during the callback does not break the loop.
                                    for (StatusListener l : new ArrayList<StatusListener>(listeners)) {
                                        l.onStatusChanged((TimeSalesProvider) proxy, 1, 0);
                                    }
                                }
                                return null;
                            }
                            if (name.equals("removeStatusListener")) listeners.remove(args[0]);
                            return null;
                        }
                    });
        }
    }

    @Test
    public void averagesTheTradesSinceTheStartTimeWithinTheLimits() {
        Session session = JmafSessionManager.openSession(TradesSession.class, new Object[] { "vwap" });
        LiveChartState state = LiveChartState.create(null);
        state.setSession(session);
        try {
            TimeSalesVWAPCalculator calculator = new TimeSalesVWAPCalculator();
            // The window runs from 9:30 to 16:00 on DAY. The 20.0 upper price limit is what keeps
            // out the 50.0 trade.
            calculator.start(state, "IBM", DAY, at(9, 30), at(16, 0), 1, 10000, 1.0, 20.0);

            // The provider fills its list and notifies within requestTicks itself, so no waiting
            // is needed before these checks.
            assertTrue(calculator.isDataReady());
            // 100 at 10.0, 300 at 10.4 and 200 at 10.1; the quote, the empty trade, the trade
            // above the price limit and the trade before 9:30 are left out
            assertEquals(600, calculator.getVWAVolume());
            // 100 × 10.0 + 300 × 10.4 + 200 × 10.1 = 1000 + 3120 + 2020 = 6140, and 6140 / 600 ≈
            // 10.2333.
            assertEquals((1000 + 3120 + 2020) / 600.0, calculator.getVWAPrice(), 1e-9);
            assertEquals(0, calculator.getStatus());
        } finally {
            // The session is disposed even when an assertion above fails.
            session.dispose();
        }
    }
}
