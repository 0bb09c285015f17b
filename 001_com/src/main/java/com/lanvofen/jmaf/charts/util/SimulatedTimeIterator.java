/*
 * Produces a synthetic sequence of chart times by handing each step to a TimeTraverser, without
 * reading any series data. The iterator owns a private DateTime and the traverser's cookie. Every
 * move gives the traverser the current cookie and keeps the one it returns, so the two must stay
 * paired. The create factory picks the traverser from the aggregation, using shared static
 * instances or a new IntradayTraverser over one fixed session. An optional IteratorVersion lets
 * debug builds assert that the source has not changed since the iterator was made.
 */
package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.TimeIterator;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.SimpleTimeZoneOffset;
import com.lanvofen.util.Debug;

public final class SimulatedTimeIterator implements TimeIterator, Cloneable {

    private DateTime time;
    private final TimeTraverser traverser;

    private int cookie;

    private IteratorVersion version;
    private int expectedVersion;

    public SimulatedTimeIterator(final ConstDateTime startingTime, final TimeTraverser timeTraverser) {
        this.traverser = timeTraverser;
        this.time = new DateTime();
        // Alignment both snaps the private time onto the traverser's grid and yields the first
        // cookie.
        this.cookie = traverser.alignTo(time, startingTime);
    }

    public SimulatedTimeIterator(final ConstDateTime startingTime,
                                 final TimeTraverser timeTraverser,
                                 final IteratorVersion version) {
        this(startingTime, timeTraverser);
        setVersion(version);
    }

    public void moveForward() {
        checkVersion();
        this.cookie = traverser.next(this.time, cookie);
    }

    public void moveBackward() {
        checkVersion();
        this.cookie = traverser.previous(this.time, cookie);
    }

    public void getTime(DateTime io_dateTime) {
        checkVersion();
        // Copies into the caller's object, so the internal time cannot be altered from outside.
        io_dateTime.setTo(this.time);
    }

    public TimeIterator copy() {
        checkVersion();

        // The private constructor takes time and cookie as they are, so the copy resumes at the
        // same step instead of aligning again.
        final SimulatedTimeIterator ret = new SimulatedTimeIterator(time, traverser, cookie);
        if (version != null) {
            ret.setVersion(version);
        }

        return ret;
    }

    public static SimulatedTimeIterator create(final ConstDateTime currentTime,
                                               final Aggregation aggregation,
                                               final int intradayMinutesAggr) {
        if (aggregation == Aggregation.tick) {
            // Tick aggregation is handled as one-minute intraday steps over the fixed session with
            // a zero UTC offset.
            return new SimulatedTimeIterator(currentTime, new IntradayTraverser(1, sessions, null, timeZoneOffset.getOffsetFromUTCInMinutes()));
        } else if (aggregation == Aggregation.intraday) {
            return new SimulatedTimeIterator(currentTime, new IntradayTraverser(intradayMinutesAggr, sessions, null, timeZoneOffset.getOffsetFromUTCInMinutes()));
        } else if (aggregation == Aggregation.daily) {
            return new SimulatedTimeIterator(currentTime, dayTraverser);
        } else if (aggregation == Aggregation.weekly) {
            return new SimulatedTimeIterator(currentTime, dayTraverserAlt);
        } else if (aggregation == Aggregation.monthly) {
            return new SimulatedTimeIterator(currentTime, monthTraverser);
        } else {
            // Any other aggregation fails the debug assertion and yields null.
            if (Debug.assertsEnabled) {
                Debug.assertTrue(false);
            }
            return null;
        }
    }

    private void setVersion(final IteratorVersion ver) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(ver != null);
        }
        this.version = ver;
        // Records the version current at attach time; checkVersion compares against it later.
        this.expectedVersion = version.getIteratorVersion();
    }

    private SimulatedTimeIterator(final ConstDateTime time, final TimeTraverser traverser, final int cookie) {
        this.traverser = traverser;
        this.time = new DateTime(time);
        this.cookie = cookie;
    }

    private void checkVersion() {
        if (Debug.assertsEnabled && this.version != null) {
            Debug.assertTrue(version.getIteratorVersion() == expectedVersion);
        }
    }

    // Key sessions array (representing regular trading hours), used to move within intraday data
    private static final TradingSession sessions[] = new TradingSession[1];
    private static final MonthTraverser monthTraverser = new MonthTraverser();

    static {
        // One session covering days 0 to 4, from minute 540 (9:00) to minute 1020 (17:00).
        sessions[0] = new TradingSession(0, 4, 9 * 60, 17 * 60);
    }

    private static final DayTraverser dayTraverser = new DayTraverser(0, 4);
    private static final DayTraverser dayTraverserAlt = new DayTraverser(4, 4);

    private static final SimpleTimeZoneOffset timeZoneOffset = new SimpleTimeZoneOffset(0);

}
