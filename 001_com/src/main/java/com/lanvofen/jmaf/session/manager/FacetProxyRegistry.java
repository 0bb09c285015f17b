/*
 * Maps facet interface classes to their proxy implementation classes.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.util.Debug;

import java.util.Hashtable;

public final class FacetProxyRegistry
{
    Hashtable proxyMap;

    public FacetProxyRegistry()
    {
        proxyMap = new Hashtable();
    }

    public final void register(Class facetInterface, Class proxyImplClass)
    {
        if (Debug.parametersChecked)
        {
            Debug.requireTrue(facetInterface != null);
            Debug.requireTrue(proxyImplClass != null);
            // Registering the same pair again is allowed, but a different proxy for an already
            // mapped interface fails the check. These checks run only when Debug.parametersChecked
            // is set; otherwise put silently replaces the earlier mapping.
            Debug.requireTrue(proxyMap.get(facetInterface) == null ||
                              proxyMap.get(facetInterface) == proxyImplClass);
        }
        proxyMap.put(facetInterface, proxyImplClass);
    }

}
