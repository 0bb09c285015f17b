/*
 * Forwards waterfall provider requests to the facet found under the fixed name "waterfall",
 * fetched on each call rather than cached.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.waterfall.WaterfallProvider;
import com.lanvofen.jmaf.waterfall.WaterfallSession;

import java.util.Collection;

public class WaterfallProxy extends SessionFacetProxy 
  implements WaterfallSession
{

  public WaterfallProxy( Session session, FacetFinder finder )
  {
    super( session, finder );
  }

  private WaterfallSession getFacet()
  {
    FacetAndSymbol face = getFacetFinder().findFacet( new RawSymbolName( "waterfall" ), WaterfallSession.class );
    return (WaterfallSession)face.getFacet();
  }
  
  /**
   * The collection reaches the facet unchanged; a missing facet gives null, not an empty provider.
   */
  public WaterfallProvider getWaterfallProvider(Collection col)
  {
    WaterfallSession session = null;
    if( (session=getFacet()) != null )
    {
      return session.getWaterfallProvider(col);
    }
    return null;
  }

}
