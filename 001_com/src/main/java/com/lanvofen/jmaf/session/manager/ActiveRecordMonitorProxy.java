/*
 * Session facet proxy that forwards getActiveRecordMonitor to the first ActiveRecordMonitorSession
 * facet the facet finder returns.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.session.SessionFacet;
import com.lanvofen.jmaf.tuple.ActiveRecordMonitor;
import com.lanvofen.jmaf.tuple.ActiveRecordMonitorSession;

public class ActiveRecordMonitorProxy extends SessionFacetProxy implements
        ActiveRecordMonitorSession
{
    public ActiveRecordMonitorProxy(Session s, FacetFinder ff)
    {
        super(s, ff);
    }

    public ActiveRecordMonitor getActiveRecordMonitor()
    {
        // A null array, an empty array or a null first element all yield null; any facets after
        // the first are ignored.
        SessionFacet[] facets = getFacetFinder().findFacets(ActiveRecordMonitorSession.class);

        if (facets != null && facets.length > 0)
        {
            ActiveRecordMonitorSession facet = (ActiveRecordMonitorSession)facets[0];

            if (facet != null)
            {
                return facet.getActiveRecordMonitor();
            }
        }

        return null;
    }
}
