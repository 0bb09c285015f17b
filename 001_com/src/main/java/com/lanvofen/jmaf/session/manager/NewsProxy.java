/*
 * Relays news collection, server info and story requests to a NewsSession facet, located through
 * the FacetFinder under the fixed name news at the start of every call. Each method returns null
 * when no facet is available, so callers must check for it.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.news.NewsCollection;
import com.lanvofen.jmaf.news.NewsFilter;
import com.lanvofen.jmaf.news.NewsServerInfo;
import com.lanvofen.jmaf.news.NewsServerInfoObserver;
import com.lanvofen.jmaf.news.NewsSession;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.session.Session;

public class NewsProxy extends SessionFacetProxy implements NewsSession
{
    public NewsProxy(Session session, FacetFinder facetFinder)
    {
        super(session, facetFinder);
    }

    public NewsCollection createNewsCollectionFor(NewsFilter newsFilter, int flags, int limit, boolean flag)
    {
        NewsSession facet = getFacet();
        if (facet != null)
        {
            return facet.createNewsCollectionFor(newsFilter, flags, limit, flag);
        }
        return null;
    }

    /**
     * The observer array is passed by reference; the proxy does not copy it.
     */
    public NewsServerInfo getServerInfo(NewsServerInfoObserver[] newsServerInfoObservers)
    {
        NewsSession facet = getFacet();
        if (facet != null)
        {
            return facet.getServerInfo(newsServerInfoObservers);
        }
        return null;
    }

    public NewsStory getStory(String index)
    {
        NewsSession facet = getFacet();
        if (facet != null)
        {
            return facet.getStory(index);
        }
        return null;
    }

    /**
     * Relies on findFacet returning a FacetAndSymbol object; only the facet inside it may be
     * absent.
     */
    private NewsSession getFacet()
    {
        FacetAndSymbol facetAndSymbol =
                getFacetFinder().findFacet(new RawSymbolName("news"),
                                           NewsSession.class);
        return (NewsSession)facetAndSymbol.getFacet();
    }
}
