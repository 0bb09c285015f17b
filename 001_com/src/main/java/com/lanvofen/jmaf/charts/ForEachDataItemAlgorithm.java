/*
 * Calls processItem once for each series item whose time lies in [from, to], both ends inclusive.
 * The walk starts at the iterator for the item at or before from. It steps off a head position, or
 * off an item earlier than from, and then moves forward until an item is later than to or the
 * series ends.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.DateTime;

public abstract class ForEachDataItemAlgorithm {
    public ForEachDataItemAlgorithm() {
        super();
    }

    protected abstract void processItem(TimeSeriesIterator tsi);

    public final void forEachInRange(DateTime from, DateTime to, TimeSeries ts) {
        TimeSeriesIterator tsi = ts.getSmallerOrEqualIterator(from);
        DateTime t = new DateTime();
        if (tsi.isAtHead()) {
            if (!tsi.moveForward()) {
                return;
            }
        }
        tsi.seekTo(t);
        // Only one step is taken here; after it, the loop's check against to decides whether the
        // item is processed.
        if (t.millis < from.millis) {
            if (!tsi.moveForward()) {
                return;
            }
        }
        do {
            tsi.seekTo(t);
            if (to.millis < t.millis) {
                return;
            }
            processItem(tsi);
        } while(tsi.moveForward());
    }
}
