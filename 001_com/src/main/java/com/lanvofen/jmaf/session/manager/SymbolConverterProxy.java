/*
 * Forwards getSymbolConverter to the facet that the finder returns for the fixed symbol name
 * "symbolconverter", fetched anew on every call rather than cached.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.symbolconverter.SymbolConverter;
import com.lanvofen.jmaf.symbolconverter.SymbolConverterSession;

public class SymbolConverterProxy extends SessionFacetProxy 
  implements SymbolConverterSession 
{

  public SymbolConverterProxy( Session session, FacetFinder finder )
  {
    super( session, finder );
  }

  private SymbolConverterSession getFacet()
  {
    FacetAndSymbol face = getFacetFinder().findFacet( new RawSymbolName( "symbolconverter" ), SymbolConverterSession.class );
    return (SymbolConverterSession)face.getFacet();
  }
  
  
  /**
   * Returns null when the finder yields no facet, so callers must handle a missing converter.
   */
  public SymbolConverter getSymbolConverter()
  {
    SymbolConverterSession session = null;
    if( (session=getFacet()) != null )
    {
      return session.getSymbolConverter();
    }
    return null;
  }

}
