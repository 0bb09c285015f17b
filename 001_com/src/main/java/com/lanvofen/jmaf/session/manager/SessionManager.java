/*
 * Keeps the shared list of SessionNodes so that equal open requests share one real session, while
 * each caller gets its own SessionProxy; the list is also the lock that SessionProxy.dispose
 * takes.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.session.Session;
import com.lanvofen.util.FastVector;

public class SessionManager {
  static FastVector sessions;
  static Class []nodeConstructorTypes;
  static FacetProxyRegistry proxyRegistry;
  
  static {
    new Object();
    sessions = new FastVector();
    nodeConstructorTypes = new Class[] { Session.class, FacetFinder.class };
    proxyRegistry = new FacetProxyRegistry();
  }
  
  /**
   * Returns a proxy for the first matching node, or else registers a new node; each proxy adds one
   * reference.
   */
  static public Session openSession( Class sessionClass, Object []parms )
  {
    synchronized( sessions )
    {
      for( int i=0, sz=sessions.size(); i<sz; ++i )
      {
        SessionNode node = (SessionNode)sessions.get(i);
        
        if( node.doesMatch(sessionClass,parms) )
          return node.createSession();
      }
      SessionNode node = new SessionNode( sessionClass, parms );
      sessions.add(node);
      return node.createSession();
    }
  }
  
  static public FacetProxyRegistry getProxyRegistry()
  {
    return proxyRegistry;
  }

}
