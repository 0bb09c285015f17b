/*
 * Forwards getTimeBeacon to the facet found under the fixed symbol name "timebeacon", looked up on
 * each call.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.timebeacon.TimeBeaconProvider;
import com.lanvofen.jmaf.timebeacon.TimeBeaconSession;

public class TimeBeaconProxy extends SessionFacetProxy 
  implements TimeBeaconSession
{

  public TimeBeaconProxy( Session session, FacetFinder finder )
  {
    super( session, finder );
  }

  private TimeBeaconSession getFacet()
  {
    FacetAndSymbol face = getFacetFinder().findFacet( new RawSymbolName( "timebeacon" ), TimeBeaconSession.class );
    return (TimeBeaconSession)face.getFacet();
  }
  
  /**
   * Returns null rather than throwing when no facet is found, which with MyFacetFinder includes
   * the case where the real session's lookup threw.
   */
  public TimeBeaconProvider getTimeBeacon()
  {
    TimeBeaconSession session = null;
    if( (session=getFacet()) != null )
    {
      return session.getTimeBeacon();
    }
    return null;
  }

}
