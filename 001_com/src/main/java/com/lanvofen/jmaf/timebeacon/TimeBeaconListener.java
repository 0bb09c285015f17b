package com.lanvofen.jmaf.timebeacon;

/**
 * Marker interface for time beacon listeners.
 */

public interface TimeBeaconListener {
}
