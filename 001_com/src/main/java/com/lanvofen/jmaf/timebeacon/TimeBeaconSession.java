package com.lanvofen.jmaf.timebeacon;

import com.lanvofen.jmaf.session.SessionFacet;

/**
 * Session facet giving access to the time beacon provider.
 */

public interface TimeBeaconSession extends SessionFacet {

    /** Returns the time beacon provider */
    public TimeBeaconProvider getTimeBeacon();
}
