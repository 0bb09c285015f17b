/*
 * This is the facet SessionProxy returns for HibernateFacet requests; getSession gives back that
 * SessionProxy, not the real session behind it.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmafkit.HibernateFacet;

final class MyHibernateFacet implements HibernateFacet
{
  private SessionProxy proxy;
  
  MyHibernateFacet( SessionProxy proxy )
  {
    this.proxy = proxy;
  }
  
  public final Session getSession()
  {
    return proxy;
  }
}
