package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.DateTime;

/**
 * moveForward and moveBackward return nothing, so callers cannot detect reaching an end; copy
 * gives an iterator that moves without moving this one.
 */
public interface TimeIterator {
    /**
     * Increments the iterator's time value one iteration towards the head.
     */
    public void moveForward();

    /**
     * Increments the iterator's time value one iteration towards the tail.
     */
    public void moveBackward();

    /**
     * Transfers our time value, if any, to the
     * input DateTime object. If there is no current DateTime
     * value, then no transfer is attempted.
     *
     * @param time The DateTime object to transfer our current
     *             time to.
     */
    public void getTime(DateTime time);

    /**
     * Returns an iterator with the same position and time
     * in an iteration as self instance that can then
     * be used independently.
     *
     * @return TimeIterator
     */
    public TimeIterator copy();
}
