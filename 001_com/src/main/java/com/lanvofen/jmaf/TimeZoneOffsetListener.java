package com.lanvofen.jmaf;

/**
 * Listener interface for objects wanting notification of when important details of some time zone change
 */
public interface TimeZoneOffsetListener {
    /**
     * Notifies that specified time zone offset has changed.
     *
     * @param tzOffset offset
     */
    void onTimeZoneOffsetChanged(TimeZoneOffset tzOffset);
}  // interface
