/*
 * Forwards active, historic and countable snapshot record requests to the ActiveRecordSession
 * facet the facet finder picks for a symbol. It passes along the symbol returned with that facet
 * rather than the caller's. The two shorter getActiveRecordFor overloads fill the missing listener
 * flags with false and chain to the three-argument form. When no facet is found, each request
 * returns a new EmptyActiveRecord, so callers never receive null from that branch.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.EmptyActiveRecord;
import com.lanvofen.jmaf.util.DateTime;

public class ActiveRecordProxy extends SessionFacetProxy implements
        ActiveRecordSession
{
    public ActiveRecordProxy(Session s, FacetFinder ff)
    {
        super(s, ff);
    }

    public ActiveRecord getActiveRecordFor(final RawSymbolName symbol)
    {
        // Ends up as getActiveRecordFor(symbol, false, false) through the next overload.
        return getActiveRecordFor(symbol, false);
    }

    public ActiveRecord getActiveRecordFor(final RawSymbolName symbol,
                                           final boolean expectMessageListener)
    {
        return getActiveRecordFor(symbol, expectMessageListener, false);
    }

    public ActiveRecord getActiveRecordFor(final RawSymbolName symbol,
                                           final boolean expectMessageListener,
                                           final boolean expectNewsAlertListener)
    {
        FacetAndSymbol facetAndSymbol;
        // The lookup result is dereferenced without a null check, so findFacet must return a
        // FacetAndSymbol even when no facet matches, with a null facet inside.
        facetAndSymbol = getFacetFinder().findFacet(symbol, ActiveRecordSession.class);

        ActiveRecordSession facet = (ActiveRecordSession)facetAndSymbol.getFacet();
        // The facet receives the symbol in the form the finder returned it, not necessarily the
        // caller's original.
        RawSymbolName symRec = facetAndSymbol.getSymbol();

        if (facet != null)
        {
            return facet.getActiveRecordFor(symRec,
                                            expectMessageListener,
                                            expectNewsAlertListener);
        }

        // no facet found: return an empty record
        return new EmptyActiveRecord();
    }

    public ActiveRecord getHistoricRecordFor(final RawSymbolName symbol,
                                             final Aggregation a,
                                             final int scale,
                                             final DateTime atDate,
                                             final int range)
    {
        FacetAndSymbol facetAndSymbol;
        // Same lookup as getActiveRecordFor; aggregation, scale, date and range are passed through
        // unchanged.
        facetAndSymbol = getFacetFinder().findFacet(symbol, ActiveRecordSession.class);

        ActiveRecordSession facet = (ActiveRecordSession)facetAndSymbol.getFacet();
        RawSymbolName symRec = facetAndSymbol.getSymbol();

        if (facet != null)
        {
            return facet.getHistoricRecordFor(symRec, a, scale, atDate, range);
        }

        // no facet found: return an empty record
        return new EmptyActiveRecord();
    }

    public ActiveRecord getCountableSnapshotRecordFor(RawSymbolName symbol)
    {
        FacetAndSymbol facetAndSymbol;
        // Same lookup again; the facet is resolved per call, so no lookup result is cached between
        // requests.
        facetAndSymbol = getFacetFinder().findFacet(symbol, ActiveRecordSession.class);

        ActiveRecordSession facet = (ActiveRecordSession)facetAndSymbol.getFacet();
        RawSymbolName symRec = facetAndSymbol.getSymbol();

        if (facet != null)
        {
            return facet.getCountableSnapshotRecordFor(symRec);
        }

        // no facet found: return an empty record
        return new EmptyActiveRecord();
    }
}
