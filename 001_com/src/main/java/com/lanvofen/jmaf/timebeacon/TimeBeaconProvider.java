package com.lanvofen.jmaf.timebeacon;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Disposable;

import java.util.TimeZone;

/**
 * Provides access to the current time from the time beacon.
 */

public interface TimeBeaconProvider extends Disposable {

    /** Property support */
    public boolean isTimeBeaconValid();

    /**
     * Returns the time beacon value.
     */
    public DateTime getTimeBeacon();

    /**
     * Returns the current time.
     */
    public DateTime getTime();

    /**
     * Returns the current time in the supplied time zone.
     */
    public DateTime getTimeIn(TimeZone tz);

    /**
     * Returns the ticking flag.
     */
    public boolean isTicking();




    /** Listener support */
    public void addListener(TimeBeaconListener listener);

    /**
     * Pass the instance given to addListener. TimeBeaconListener declares no methods, so any
     * callbacks depend on the listener's concrete type.
     */
    public void removeListener(TimeBeaconListener listener);

}
