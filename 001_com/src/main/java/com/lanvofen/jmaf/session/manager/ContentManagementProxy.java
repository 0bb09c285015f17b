/*
 * Opens content providers through a ContentManagementSession facet, which the FacetFinder resolves
 * under the fixed name contentmanagement afresh for every request.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.contentmanagement.ContentManagementSession;
import com.lanvofen.jmaf.contentmanagement.ContentProvider;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;

public class ContentManagementProxy extends SessionFacetProxy implements ContentManagementSession
{
    public ContentManagementProxy(Session session, FacetFinder facetFinder)
    {
        super(session, facetFinder);
    }

    private ContentManagementSession getFacet()
    {
        FacetAndSymbol facetAndSymbol =
                getFacetFinder().findFacet(new RawSymbolName("contentmanagement"),
                                           ContentManagementSession.class);
        return (ContentManagementSession)facetAndSymbol.getFacet();
    }

    /**
     * The symbol string and listener go straight to the facet. When no facet is found, null comes
     * back and this proxy hands the listener to nothing.
     */
    public final ContentProvider openContentProvider(String symbol,
                                                     OpinionInfoListener infoListener)
    {
        ContentManagementSession facet = getFacet();
        if (facet != null)
        {
            return facet.openContentProvider(symbol, infoListener);
        }
        return null;
    }
}
