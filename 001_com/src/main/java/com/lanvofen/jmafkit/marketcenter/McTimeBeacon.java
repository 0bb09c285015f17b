/*
 * Extrapolates the current server time from the last time beacon received by adding the local
 * milliseconds elapsed since it arrived. onTimeBeacon stores the beacon and the local arrival
 * time, which getTime and getTimeIn read together. isTicking asks the session for a new beacon.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.timebeacon.TimeBeaconListener;
import com.lanvofen.jmaf.timebeacon.TimeBeaconProvider;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public final class McTimeBeacon extends CommunicationEventsAdapter implements TimeBeaconProvider
{

    /**
     * Local System.currentTimeMillis reading taken when the current beacon arrived.
     */
    private long lastBeaconMillis = 0;
    private DateTime beacon = null;
    private ArrayList listeners = new ArrayList();
    private McSession session;

    public McTimeBeacon(McSession session)
    {
        this.session = session;
    }

    public final boolean isTimeBeaconValid()
    {
        if( beacon != null )
            return true;
        else
            return false;
    }

    public final void onTimeBeacon( DateTime timeBeacon )
    {
        lastBeaconMillis = System.currentTimeMillis();
        beacon = timeBeacon;
        for( Object listener : listeners )
        {
        }
    }

    public final DateTime getTimeBeacon()
    {
        return beacon;
    }

    /**
     * Needs a beacon to have arrived, since beacon is read directly. Example: a beacon of
     * 1,000,000 ms received at local time 5,000, with the clock now at 5,250, gives 1,000,250.
     */
    public final DateTime getTime()
    {
        return new DateTime( beacon.getTotalMilliseconds() +
                             System.currentTimeMillis() -
                             lastBeaconMillis );
    }


    /**
     * Adds the zone's standard offset and its DST offset for the current instant to the
     * extrapolated time; returns null while no beacon has arrived.
     */
    public final DateTime getTimeIn( TimeZone timeZone )
    {
        DateTime dateTime = null;
        if( isTimeBeaconValid() )
        {
            Calendar calendar = Calendar.getInstance( timeZone );
            if( calendar != null )
            {
                dateTime = new DateTime( beacon.getTotalMilliseconds() +
                                         calendar.get( Calendar.ZONE_OFFSET ) +
                                         calendar.get( Calendar.DST_OFFSET ) +
                                         System.currentTimeMillis() -
                                         lastBeaconMillis );
            }
        }
        return dateTime;
    }

    /**
     * When connected, sends a 9-byte packet whose first byte is 66 and whose remaining bytes are
     * zero, then returns true; otherwise sends nothing and returns false.
     */
    public final boolean isTicking()
    {
        if( session.isConnected() )
        {
			byte[] buf = new byte[9];
			buf[0] = 66;
			session.sendPacket( buf );
            Debug.logInfo("Sending TimeBeacon request");
            return true;
        }
        else
            return false;
    }

    public final void addListener( TimeBeaconListener listener )
    {
        listeners.add( listener );
    }

    public final void removeListener( TimeBeaconListener listener )
    {
        listeners.remove( listener );
    }

    public final void dispose()
    {
    }

}
