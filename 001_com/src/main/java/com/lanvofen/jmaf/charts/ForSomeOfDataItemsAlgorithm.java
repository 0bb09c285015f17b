/*
 * Positions the iterator the same way as the range walk but has no end time. processItem runs on
 * each item from from onward until it returns false or the series ends.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;

public abstract class ForSomeOfDataItemsAlgorithm {
    public ForSomeOfDataItemsAlgorithm() {
        super();
    }

    protected abstract boolean processItem(TimeSeriesIterator tsi);

    public final void forSomeFrom(ConstDateTime from, TimeSeries ts) {
        TimeSeriesIterator tsi = ts.getSmallerOrEqualIterator(from);
        DateTime t = new DateTime();
        if (tsi.isAtHead()) {
            if (!tsi.moveForward()) {
                return;
            }
        }
        tsi.seekTo(t);
        if (t.millis < from.millis) {
            if (!tsi.moveForward()) {
                return;
            }
        }
        // processItem is evaluated before moveForward, so returning false stops without advancing
        // the iterator.
        do {
            tsi.seekTo(t);
        } while(processItem(tsi) && tsi.moveForward());
    }
}
