/*
 * Session facet that exposes an active record monitor.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.session.SessionFacet;

public interface ActiveRecordMonitorSession  extends SessionFacet{

    ActiveRecordMonitor getActiveRecordMonitor();
}
