/*
 * Forwards symbol info requests to the facet that the finder returns for the fixed name
 * "symbolinfo", looked up on each call; a missing facet yields null.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoProvider;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoSession;

public class SymbolInfoProxy extends SessionFacetProxy 
  implements SymbolInfoSession
{

  public SymbolInfoProxy( Session session, FacetFinder finder )
  {
    super( session, finder );
  }

  private SymbolInfoSession getFacet()
  {
    FacetAndSymbol face = getFacetFinder().findFacet( new RawSymbolName( "symbolinfo" ), SymbolInfoSession.class );
    return (SymbolInfoSession)face.getFacet();
  }
  
  /**
   * symbolName reaches only the facet and plays no part in the finder lookup.
   */
  public SymbolInfoProvider getSymbolInfoFor(String symbolName)
  {
    SymbolInfoSession session = null;
    if( (session=getFacet()) != null )
    {
      return session.getSymbolInfoFor(symbolName);
    }
    return null;
  }

}
