/*
 * Forwards time and sales requests to the facet found under the fixed symbol name "timesales"; the
 * facet is fetched on every call.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.timesales.TimeSalesProvider;
import com.lanvofen.jmaf.timesales.TimeSalesRequestData;
import com.lanvofen.jmaf.timesales.TimeSalesSession;

public class TimeSalesProxy extends SessionFacetProxy 
  implements TimeSalesSession
{

  public TimeSalesProxy( Session session, FacetFinder finder )
  {
    super( session, finder );
  }

  private TimeSalesSession getFacet()
  {
    FacetAndSymbol face = getFacetFinder().findFacet( new RawSymbolName( "timesales" ), TimeSalesSession.class );
    return (TimeSalesSession)face.getFacet();
  }
  
  /**
   * requestData goes to the facet as given; without a facet the request is dropped and null comes
   * back.
   */
  public TimeSalesProvider getTimeSalesFor( TimeSalesRequestData requestData )
  {
    TimeSalesSession session = null;
    if( (session=getFacet()) != null )
    {
      return session.getTimeSalesFor( requestData );
    }
    return null;
  }

}
