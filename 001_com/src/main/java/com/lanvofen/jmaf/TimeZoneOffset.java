package com.lanvofen.jmaf;

import com.lanvofen.util.Disposable;

/**
 * Interface to be implemented by objects used to describe the offset from UTC for a time zone at some 'moment'.
 */
public interface TimeZoneOffset extends StatusSource, Disposable {

    /**
     * Gets the offset in minutes from UTC
     *
     * @return offset from UTC in minutes
     */
    int getOffsetFromUTCInMinutes();

    /**
     * Adds a time zone offset listener
     *
     * @param listener listener
     */
    void addTimeZoneOffsetListener(TimeZoneOffsetListener listener);

    /**
     * Remove a time zone offset listener
     *
     * @param listener listener
     */
    void removeTimeZoneOffsetListener(TimeZoneOffsetListener listener);

    /**
     * A normal clone call with normal semantics
     *
     * @return cloned entity
     */
    Object clone();
}
