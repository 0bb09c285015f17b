/*
 * Exposes connection control through a ConnectionManagerSession facet, fetched from the
 * FacetFinder under the fixed name connectionmanager on every call. Without a facet,
 * forceReconnect does nothing, changeConnectionType reports false and getConnectionWatcher returns
 * null.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.ConnectionManagerSession;
import com.lanvofen.jmaf.session.ConnectionWatcher;
import com.lanvofen.jmaf.session.Session;

public class ConnectionManagerProxy extends SessionFacetProxy implements ConnectionManagerSession
{
    public ConnectionManagerProxy(Session session, FacetFinder facetFinder)
    {
        super(session, facetFinder);
    }

    private ConnectionManagerSession getFacet()
    {
        FacetAndSymbol facetAndSymbol =
                getFacetFinder().findFacet(new RawSymbolName("connectionmanager"),
                                           ConnectionManagerSession.class);
        return (ConnectionManagerSession)facetAndSymbol.getFacet();
    }

    public void forceReconnect()
    {
        ConnectionManagerSession facet = getFacet();
        if (facet != null)
        {
            facet.forceReconnect();
        }
    }

    /**
     * isDone stays false unless a facet exists and its own changeConnectionType returns true. A
     * false result therefore covers both a missing facet and a change the facet did not make.
     */
    public boolean changeConnectionType()
    {
        boolean isDone = false;
        ConnectionManagerSession facet = getFacet();
        if (facet != null)
        {
            if (facet.changeConnectionType())
            {
                isDone = true;
            }
        }
        return isDone;
    }

    /**
     * Callers must handle null here when no facet is present.
     */
    public ConnectionWatcher getConnectionWatcher()
    {
        ConnectionManagerSession facet = getFacet();
        if (facet != null)
        {
            return facet.getConnectionWatcher();
        }
        return null;

    }

}
