/*
 * Forwards external price integration calls to an ExternallyUpdateableSession facet, found through
 * the FacetFinder under the fixed name externallyupdateable and resolved again on each call. When
 * no facet exists, the two getters return null and the two setters do nothing.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.imaf.widget.extintegration.ExtPriceProvider;
import com.lanvofen.imaf.widget.extintegration.InstrumentExpiry;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.extintegration.DelayedActiveRecord;
import com.lanvofen.jmaf.extintegration.ExternallyUpdateableSession;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmafkit.pats.SymbolTranslator;

import java.util.Map;

public class ExternallyUpdateableProxy extends SessionFacetProxy implements ExternallyUpdateableSession
{
    public ExternallyUpdateableProxy(Session session, FacetFinder facetFinder)
    {
        super(session, facetFinder);
    }

    private ExternallyUpdateableSession getFacet()
    {
        FacetAndSymbol facetAndSymbol =
                getFacetFinder().findFacet(new RawSymbolName("externallyupdateable"),
                                           ExternallyUpdateableSession.class);
        return (ExternallyUpdateableSession)facetAndSymbol.getFacet();
    }

    /**
     * The ric is passed on unchanged; unlike the chart proxy, the finder's symbol is not
     * substituted here.
     */
    public DelayedActiveRecord getDelayedActiveRecordFor(RawSymbolName ric)
    {
        ExternallyUpdateableSession facet = getFacet();
        if (facet != null)
        {
            return facet.getDelayedActiveRecordFor(ric);
        }
        return null;
    }

    public SymbolTranslator getSymbolTranslator()
    {
        ExternallyUpdateableSession facet = getFacet();
        if (facet != null)
        {
            return facet.getSymbolTranslator();
        }
        return null;
    }

    /**
     * A provider set while no facet is available is dropped. It is not applied later when a facet
     * appears, so it has to be set again.
     */
    public void setExtPriceProvider(ExtPriceProvider provider)
    {
        ExternallyUpdateableSession facet = getFacet();
        if (facet != null)
        {
            facet.setExtPriceProvider(provider);
        }

    }

    /**
     * The market data map reference is handed over without being copied or checked by the proxy.
     */
    public void updatePrice(InstrumentExpiry instrumentExpiry, Map marketExternalData)
    {
        ExternallyUpdateableSession facet = getFacet();
        if (facet != null)
        {
            facet.updatePrice(instrumentExpiry, marketExternalData);
        }

    }
}
