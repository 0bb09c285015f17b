/*
 * Its three-argument constructor matches the fallback signature that SessionProxy.getFacet tries;
 * of those arguments, only the session is kept and returned by getSession.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.SymbolChoiceFacet;
import com.lanvofen.jmaf.session.Session;

public class SymbolChoiceFacetProxy implements SymbolChoiceFacet
{
  private Session session;
  
  public SymbolChoiceFacetProxy( Session session, SymbolChoiceFacet origFacet, SymbolNameMatcher matcher )
  {
    this.session = session;
  }
  
  public Session getSession()
  {
    return session;
  }

}
