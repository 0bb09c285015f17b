/*
 * Forwards getSymbolCategoryProvider to the facet that the finder returns for the fixed symbol
 * name "symbolcategory", looked up on each call; without a facet it returns null instead of
 * failing.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.symbolcategory.SymbolCategoryProvider;
import com.lanvofen.jmaf.symbolcategory.SymbolCategorySession;

public class SymbolCategoryProxy extends SessionFacetProxy 
  implements SymbolCategorySession 
{

  public SymbolCategoryProxy( Session session, FacetFinder finder )
  {
    super( session, finder );
  }

  private SymbolCategorySession getFacet()
  {
    FacetAndSymbol face = getFacetFinder().findFacet( new RawSymbolName( "symbolcategory" ), SymbolCategorySession.class );
    // The cast accepts null, which is how a missing facet reaches the caller.
    return (SymbolCategorySession)face.getFacet();
  }
  
  
  public SymbolCategoryProvider getSymbolCategoryProvider()
  {
    SymbolCategorySession session = null;
    if( (session=getFacet()) != null )
    {
      return session.getSymbolCategoryProvider();
    }
    return null;
  }

}
