/*
 * Maps times in milliseconds to x coordinates through a deque of (time, x) entries, each x being
 * where that time's bar begins. reset must run first: it empties the deque, stores the schedule
 * and bar width supplier, and seeds one entry at x 0. Lookups outside the covered range grow the
 * deque lazily, forward or backward, by stepping one of two schedule iterators and adding or
 * subtracting each bar's width. lastIndex remembers the last index found so nearby getXOf calls
 * can skip a full search; any expansion clears it.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.AssertFailed;
import com.lanvofen.util.Debug;

/**
 * Provides a mapping between time and X coordinates.
 * The points assigned to each time entry will be
 * at the beginning of the time entry (ie at the
 * left of a candle field). Thus, this table provides
 * and an edge->time->x and time->x->edge mapping.
 */
final class TimeToXCoordinateMap {

    private final Logger logger = Logger.getLogger(TimeScaleControl.class);
    /**
     * times refers to this same deque; reset empties it in place instead of replacing it, so both
     * names stay in step.
     */
    CoordinateMapDeque coordinateMapDeque = new CoordinateMapDeque();

    private Schedule schedule;
    /**
     * Separate iterators for each direction: after reset, each one sits at the outermost time
     * already added on its side.
     */
    private TimeIterator backwardIterator;
    private TimeIterator forwardIterator;
    private BarWidthSupplier2 barWidthSupplier;

    // Used for caching heuristics.
    private int lastIndex = -1;
    /**
     * Expansion conditions are kept and retargeted with setTime or setX before each use instead of
     * being allocated per lookup.
     */
    private ExpandUntilGreaterThanTime greaterThanTimeExpander = new ExpandUntilGreaterThanTime(0L);
    private ExpandUntilSmallerOrEqualTime smallerOrEqualTimeExpander = new ExpandUntilSmallerOrEqualTime(0L);
    private ExpandUntilGreaterThanX greaterThanXExpander = new ExpandUntilGreaterThanX(0);
    private ExpandUntilSmallerOrEqualX smallerOrEqualXExpander = new ExpandUntilSmallerOrEqualX(0);
    // Used for expanding until screen boundary.
    ExpandNTimes nTimesExpander = new ExpandNTimes(0);

    /**
     * The names TimeScaleControl uses: the deque of times and x coordinates, and the expander it
     * sets to a bar count before extending the map.
     */
    final CoordinateMapDeque times = coordinateMapDeque;
    final ExpandNTimes extendRequest = nTimesExpander;

    /**
     * Resets the map back to a single entry at the start time.
     */
    public synchronized final void reset(Schedule schedule,
                                         ConstDateTime startTime, BarWidthSupplier2 barWidthSupplier) {
        // Return all nodes to the pool and empty the deque.
        CoordinateMapDeque deque = this.coordinateMapDeque;
        // Nodes are stored in a circular array, so the i-th live node is at (head + i) modulo the
        // array length.
        for (int i = 0; i < deque.count; i++) {
            deque.pool.addElement(deque.nodes[(deque.head + i) % deque.nodes.length]);
        }
        deque.count = 0;
        this.schedule = schedule;
        this.barWidthSupplier = barWidthSupplier;
        this.backwardIterator = this.schedule.getSmallerOrEqualTimeIterator(startTime);
        this.forwardIterator = this.schedule.getSmallerOrEqualTimeIterator(startTime);
        DateTime firstTime = new DateTime();
        backwardIterator.getTime(firstTime);
        // The seed entry gets x 0, so later x values are relative to the start bar; entries added
        // backward get negative x.
        this.coordinateMapDeque.append(firstTime.getTotalMilliseconds(), 0);
        this.lastIndex = 0;
    }

    /**
     * Returns the X coordinate for the date time.
     *
     * @param dt DateTime
     * @return int
     */
    public final int getXOf(ConstDateTime dt) {
        int index;
        long time = dt.getTotalMilliseconds();
        int size = coordinateMapDeque.getSize();
        // Before the first entry: extend backward until the condition accepts, then answer with
        // the new first entry's x.
        if (time < coordinateMapDeque.getTimeAt(0)) {
            expandBackwardToTime(time);
            return coordinateMapDeque.getXAt(0);
        }
        // After the last entry: extend forward with the greater-than-time condition; the entry
        // before the newly added last one is the bar containing the time. Example: entries at
        // times 100 and 200, query 250, expansion adds 300, and the x of 200 is returned.
        if (coordinateMapDeque.getTimeAt(size - 1) < time) {
            expandForwardToTime(time);
            return coordinateMapDeque.getXAt(coordinateMapDeque.getSize() - 2);
        }
        // The bounds keep lastIndex - 1 through lastIndex + 3 inside the deque. A bar at index i
        // covers times from t(i) up to but not including t(i+1); the cache tries the cached bar,
        // the one before it and the two after it.
        if (lastIndex != -1 && size > 7 && (2 <= lastIndex) && (lastIndex < size - 4)) {
            long tl = coordinateMapDeque.getTimeAt(lastIndex);
            long hl = coordinateMapDeque.getTimeAt(lastIndex + 1);
            if (tl <= time && time < hl) {
                return coordinateMapDeque.getXAt(lastIndex);
            }
            long tll = coordinateMapDeque.getTimeAt(lastIndex - 1);
            if (tll <= time && time < tl) {
                lastIndex -= 1;
                return coordinateMapDeque.getXAt(lastIndex);
            }
            long hhl = coordinateMapDeque.getTimeAt(lastIndex + 2);
            if (hl <= time && time < hhl) {
                lastIndex += 1;
                return coordinateMapDeque.getXAt(lastIndex);
            }
            long hhhl = coordinateMapDeque.getTimeAt(lastIndex + 3);
            if (hhl <= time && time < hhhl) {
                lastIndex += 2;
                return coordinateMapDeque.getXAt(lastIndex);
            }
        }
        // Cache miss: full search, whose index becomes the new cache.
        index = coordinateMapDeque.indexOfTime(time);
        lastIndex = index;
        return coordinateMapDeque.getXAt(index);
    }

    /**
     * Returns the DateTime for the X coordinate.
     *
     * @param x int
     * @return DateTime
     */
    public final ConstDateTime getDateTimeOf(int x) {
        // Mirrors getXOf by x: beyond either end the map is extended first, and past the right end
        // the second-to-last entry's time is returned.
        if (x < coordinateMapDeque.getXAt(0)) {
            smallerOrEqualXExpander.setX(x);
            expandBackward(smallerOrEqualXExpander);
            return new ConstDateTime(coordinateMapDeque.getTimeAt(0));
        }
        if (coordinateMapDeque.getXAt(coordinateMapDeque.getSize() - 1) < x) {
            greaterThanXExpander.setX(x);
            expandForward(greaterThanXExpander);
            return new ConstDateTime(coordinateMapDeque.getTimeAt(coordinateMapDeque.getSize() - 2));
        }
        CoordinateMapDeque deque = this.coordinateMapDeque;
        deque.xFinder.setSearchTarget(x);
        // Searches the whole deque; unlike getXOf, no cached index is used here.
        int index = deque.xFinder.find(0, deque.getSize() - 1);
        return new ConstDateTime(coordinateMapDeque.getTimeAt(index));
    }


    /**
     * Internal utility which expands our time to x coordinate
     * mapping right or left until it contains the input time.
     *
     * @param time long
     */
    void expandToTime(long time) {
        if (time < coordinateMapDeque.getTimeAt(0)) {
            expandBackwardToTime(time);
        } else if (coordinateMapDeque.getTimeAt(coordinateMapDeque.getSize() - 1) < time) {
            expandForwardToTime(time);
        }
    }

    private void expandForwardToTime(long time) {
        greaterThanTimeExpander.setTime(time);
        expandForward(greaterThanTimeExpander);
    }

    /**
     * Each new entry's x is the previous x plus the bar width at the previous time, so x(i+1) =
     * x(i) + barWidthFor(t(i)). Example: last entry (100, 0) with width 5 at 100 gives the next
     * schedule time x 5. The loop stops only when ec.accept returns true for the entry just added.
     */
    void expandForward(ExpandCondition ec) {
        int size = coordinateMapDeque.getSize();
        int x = coordinateMapDeque.getXAt(size - 1);
        long time;
        DateTime dt = new DateTime();
        forwardIterator.getTime(dt);
        while (true) {
            // Width is read before moving, so it belongs to the bar that starts at the current
            // last time.
            int barWidth = barWidthSupplier.barWidthFor(dt);
            forwardIterator.moveForward();
            forwardIterator.getTime(dt);
            x += barWidth;
            time = dt.getTotalMilliseconds();
            if (Debug.assertsEnabled) {
                // Failed ordering asserts are caught and only logged, so the entry is still added.
                try {
                    size = coordinateMapDeque.getSize();
                    Debug.assertTrue(x > coordinateMapDeque.getXAt(size - 1));
                    Debug.assertTrue(time > coordinateMapDeque.getTimeAt(size - 1));
                } catch (AssertFailed af) {
                    size = coordinateMapDeque.getSize();
                    logger.info("X(N) = " + coordinateMapDeque.getXAt(size - 1));
                    logger.info("T(N) = " + coordinateMapDeque.getTimeAt(size - 1));
                    logger.info("X    = " + x);
                    logger.info("T    = " + time);
                    logger.info("X > X(N) : " + (x > coordinateMapDeque.getXAt(size - 1)));
                    logger.info("T > T(N) : " + (time > coordinateMapDeque.getTimeAt(size - 1)));
                }
            }
            // Adds the entry after the last entry of the deque, starting a new node when the last one is full.
            CoordinateMapDeque deque = this.coordinateMapDeque;
            if (Debug.assertsEnabled) {
                Debug.assertTrue(deque.getSize() < 1000000);
            }
            // Nodes hold up to 1000 entries: fill the last node while it has room, otherwise take
            // a node from obtainNode, grow the circular array if needed and place the node after
            // the current tail.
            if (deque.count != 0 && deque.nodes[(deque.head + deque.count - 1) % deque.nodes.length].end != 1000) {
                CoordinateMapNode node = deque.nodes[(deque.head + deque.count - 1) % deque.nodes.length];
                node.times[node.end] = time;
                node.xs[node.end] = x;
                node.end++;
            } else {
                CoordinateMapNode node = deque.obtainNode();
                node.start = 0;
                node.end = 1;
                node.times[0] = time;
                node.xs[0] = x;
                deque.ensureCapacity(deque.count + 1);
                deque.nodes[(deque.head + deque.count) % deque.nodes.length] = node;
                deque.count++;
            }
            // Any growth invalidates the cached index, so the next getXOf does a full search.
            lastIndex = -1;
            if (ec.accept(time, x)) {
                break;
            }
        }
    }

    private void expandBackwardToTime(long time) {
        smallerOrEqualTimeExpander.setTime(time);
        expandBackward(smallerOrEqualTimeExpander);
    }

    /**
     * Steps back one schedule time at a time, subtracting that earlier bar's own width. Example:
     * first entry (100, 0) and previous time 90 with width 4 gives (90, -4).
     */
    void expandBackward(ExpandCondition ec) {
        int x = coordinateMapDeque.getXAt(0);
        long time;
        DateTime dt = new DateTime();
        while (true) {
            backwardIterator.moveBackward();
            backwardIterator.getTime(dt);
            x -= barWidthSupplier.barWidthFor(dt);
            time = dt.getTotalMilliseconds();
            if (Debug.assertsEnabled) {
                try {
                    Debug.assertTrue(x < coordinateMapDeque.getXAt(0));
                    Debug.assertTrue(time < coordinateMapDeque.getTimeAt(0));
                } catch (AssertFailed af) {
                    logger.info("X(0) = " + coordinateMapDeque.getXAt(0));
                    logger.info("T(0) = " + coordinateMapDeque.getTimeAt(0));
                    logger.info("X    = " + x);
                    logger.info("T    = " + time);
                    logger.info("X < X(0) : " + (x < coordinateMapDeque.getXAt(0)));
                    logger.info("T < T(0) : " + (time < coordinateMapDeque.getTimeAt(0)));
                }
            }
            this.coordinateMapDeque.append(time, x);
            lastIndex = -1;
            if (ec.accept(time, x)) {
                break;
            }
        }
    }

}
