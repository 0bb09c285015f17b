/*
 * Base for the facet proxies that holds the session handed to the proxy and the finder that
 * subclasses use to reach the real facet on each call. SessionProxy passes itself as that session.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.session.SessionFacet;

public abstract class SessionFacetProxy implements SessionFacet {
  private FacetFinder facetFinder;
  private Session session;
  
  public Session getSession()
  {
    return session;
  }
  
  protected final FacetFinder getFacetFinder() {
    return facetFinder;
  }
  
  protected SessionFacetProxy( Session session, FacetFinder facetFinder )
  {
    this.session = session;
    this.facetFinder = facetFinder;
  }
}
