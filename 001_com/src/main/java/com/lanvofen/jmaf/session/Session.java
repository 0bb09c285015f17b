/*
 * Named, disposable session that hands out facets looked up by interface class.
 */
package com.lanvofen.jmaf.session;

public interface Session
{
    public SessionFacet getFacet(Class facetInterface);

    public String getName();

    public void dispose();
}
