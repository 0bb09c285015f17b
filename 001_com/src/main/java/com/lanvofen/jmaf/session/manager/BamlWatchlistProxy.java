/*
 * Binds BamlWatchlistSession to the BamlBaseProxy behaviour, declaring only a constructor and no
 * forwarding methods of its own.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.baml.watchlist.BamlWatchlistSession;
import com.lanvofen.jmaf.session.Session;

public class BamlWatchlistProxy extends BamlBaseProxy implements BamlWatchlistSession
{
    public BamlWatchlistProxy(Session session, FacetFinder facetFinder)
    {
        super(session, facetFinder);
    }
}
