/*
 * Pairs a located session facet with the symbol name that goes with it, in the form returned by
 * FacetFinder.findFacet. Both fields are set once in the constructor and only read afterwards.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.SessionFacet;

public final class FacetAndSymbol
{
    private SessionFacet facet;
    private RawSymbolName symbol;

    public FacetAndSymbol(SessionFacet facet, RawSymbolName symbol)
    {
        this.facet = facet;
        this.symbol = symbol;
    }

    public final SessionFacet getFacet()
    {
        return facet;
    }

    public final RawSymbolName getSymbol()
    {
        return symbol;
    }
}
