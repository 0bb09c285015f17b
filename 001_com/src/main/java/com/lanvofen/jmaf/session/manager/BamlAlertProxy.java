/*
 * Forwards alert counting, with every argument unchanged, to the facet BamlBaseProxy.getFacet
 * locates.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.baml.alert.BamlAlertSession;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.DateTime;

public class BamlAlertProxy extends BamlBaseProxy implements BamlAlertSession
{
    public BamlAlertProxy(Session s, FacetFinder ff)
    {
        super(s, ff);
    }

    public final int countAlerts(DateTime from,
                                 DateTime to,
                                 int bamlAlertSource,
                                 String action,
                                 boolean withInMsg)
    {
        // The facet is found under BamlCommonSession and must also implement BamlAlertSession, or
        // this cast throws ClassCastException.
        BamlAlertSession facet = (BamlAlertSession)getFacet();

        if (facet != null)
        {
            return facet.countAlerts(from,
                                     to,
                                     bamlAlertSource,
                                     action,
                                     withInMsg) ;
        }

        // A missing facet also gives 0, so the value alone does not distinguish it from a real
        // zero count.
        return 0;
    }
}
