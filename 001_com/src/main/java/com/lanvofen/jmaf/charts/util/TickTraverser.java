/*
 * Walks the bar times of a TickTraverserDataSupplier. It moves from bar to bar inside the data and
 * in whole-minute steps before the first bar and after the last. The cookie from each call must be
 * passed to the next, because it tells next and previous whether the time sits on a bar or outside
 * the data. alignTo produces the starting cookie, and its binary search requires bar times in
 * ascending order.
 */
package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FindSmallerOrEqual;

// Cookies: a bar index, -1 when past the last bar (or there are no bars), -2 when before the first bar.
public final class TickTraverser implements TimeTraverser {

    TickTraverserDataSupplier supplier;

    /**
     * Working value overwritten by next, previous and alignTo, so one instance must not serve
     * overlapping calls.
     */
    private DateTime scratch = new DateTime();
    private Finder finder = new Finder(this);

    public TickTraverser(TickTraverserDataSupplier ds) {
        this.supplier = ds;
    }

    public int next(DateTime io_dateTime, int cookie) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(io_dateTime != null);
            Debug.requireTrue(isValidCookie(cookie));
        }

        int barCount = supplier.getBarCount();

        if (barCount == 0) {
            // With no bars every step is a plain one-minute move and the cookie stays -1.
            io_dateTime.addMillis(60000L);
            return -1;
        }

        if (cookie >= 0 && cookie < barCount - 1) {
            if (Debug.assertsEnabled) {
                ConstDateTime dt = supplier.getDateTimeOf(cookie);
                Debug.assertTrue(io_dateTime.millis == dt.millis);
            }
            cookie++;
            io_dateTime.setTo(supplier.getDateTimeOf(cookie));
            return cookie;
        } else if (cookie == barCount - 1) {
            io_dateTime.addMillis(60000L);
            io_dateTime.truncateToMinute();
            return -1;
        } else if (cookie == -1) {
            io_dateTime.addMillis(60000L);
            return -1;
        } else if (cookie == -2) {
            io_dateTime.addMillis(60000L);
            scratch.setTo(supplier.getDateTimeOf(0));
            if (io_dateTime.millis < scratch.millis) {
                return -2;
            } else {
                io_dateTime.setTo(scratch);
                return 0;
            }
        } else {
            if (Debug.assertsEnabled) {
                Debug.assertTrue(false);
            }
            return -3;
        }
    }

    public int previous(DateTime io_dateTime, int cookie) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(io_dateTime != null);
            Debug.requireTrue(isValidCookie(cookie));
        }

        final int barCount = supplier.getBarCount();

        if (barCount == 0) {
            io_dateTime.subtractMillis(60000L);
            return -1;
        }

        if (cookie > 0 && cookie < barCount) {
            if (Debug.assertsEnabled) {
                ConstDateTime dt = supplier.getDateTimeOf(cookie);
                Debug.assertTrue(io_dateTime.millis == dt.millis);
            }
            cookie--;
            io_dateTime.setTo(supplier.getDateTimeOf(cookie));
            return cookie;
        } else if (cookie == 0) {
            this.scratch.setTo(io_dateTime);
            this.scratch.truncateToMinute();
            if (this.scratch.millis == io_dateTime.millis) {
                io_dateTime.subtractMillis(60000L);
            } else {
                io_dateTime.setTo(scratch);
            }
            return -2;
        } else if (cookie == -2) {
            io_dateTime.subtractMillis(60000L);
            return -2;
        } else if (cookie == -1) {
            io_dateTime.subtractMillis(60000L);
            this.scratch.setTo(supplier.getDateTimeOf(barCount - 1));
            if (io_dateTime.millis <= this.scratch.millis) {
                io_dateTime.setTo(scratch);
                return barCount - 1;
            } else {
                return -1;
            }
        } else {
            if (Debug.assertsEnabled) {
                Debug.assertTrue(false);
            }
            return -3;
        }
    }

    public int alignTo(DateTime io_dateTime, ConstDateTime dateTime) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(io_dateTime != null);
            Debug.requireTrue(dateTime != null);
        }

        // Handle most special cases here:
        final int barCount = supplier.getBarCount();
        if (barCount == 0) {
            io_dateTime.setTo(dateTime);
            io_dateTime.truncateToMinute();
            return -1;
        }

        // Times at or after the minute following the last bar stay on the minute grid. With a last
        // bar at 10:05:20 the limit is 10:06:00, so aligning 10:06:00 returns -1, while 10:05:50
        // goes on to the search.
        scratch.setTo(supplier.getDateTimeOf(barCount - 1));
        scratch.addMillis(60000L);
        scratch.truncateToMinute();
        if (scratch.millis <= dateTime.millis) {
            io_dateTime.setTo(dateTime);
            io_dateTime.truncateToMinute();
            return -1;
        }

        io_dateTime.setTo(supplier.getDateTimeOf(0));
        // Times before bar 0 are truncated to their minute and get cookie -2.
        if (dateTime.millis < io_dateTime.millis) {
            io_dateTime.setTo(dateTime);
            io_dateTime.truncateToMinute();
            return -2;
        }

        // Use binary search to locate bar smaller or equal to aligning time (general case):
        finder.setTarget(dateTime);
        // At this point bar 0 is at or before the target and the target is before the limit
        // minute, so the search yields the last bar at or before it.
        final int foundIndex = finder.find(0, barCount - 1);
        if (Debug.assertsEnabled) {
            Debug.assertTrue((foundIndex >= 0 && foundIndex < barCount));
        }
        io_dateTime.setTo(supplier.getDateTimeOf(foundIndex));
        if (Debug.assertsEnabled) {
            Debug.assertTrue((io_dateTime.millis <= dateTime.millis));
        }
        return foundIndex;
    }

    private boolean isValidCookie(int cookie) {
        // The two sentinels are always accepted; indexes must lie within the current bar count.
        if (cookie == -1 || cookie == -2) {
            return true;
        }
        int barCount = supplier.getBarCount();
        return (cookie >= 0 && cookie < barCount);
    }

    static final class Finder extends FindSmallerOrEqual {

        private TickTraverser owner;

        private ConstDateTime target;

        Finder(TickTraverser owner) {
            super();
            this.owner = owner;
        }

        @Override
        protected int compareAt(int index) {
            // Reports 1 when the bar is earlier than the target, 2 when it is later and 0 on an
            // exact match.
            ConstDateTime bar = owner.supplier.getDateTimeOf(index);
            if (bar.millis < target.millis) return 1;
            else if (bar.millis > target.millis) return 2;
            else return 0;
        }

        public void setTarget(ConstDateTime target) {
            this.target = target;
        }
    }
}
