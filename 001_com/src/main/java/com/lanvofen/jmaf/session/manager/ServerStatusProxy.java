/*
 * Forwards each ServerStatusSession call to the facet that the finder returns for the fixed symbol
 * name "serverstatus". The facet is looked up again on every call rather than cached. When the
 * finder yields no facet, queries return a fixed default and commands do nothing, so callers see a
 * disconnected, unconfigured server instead of an exception. SessionProxy builds it through the
 * (Session, FacetFinder) constructor.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.serverstatus.ServerStatusListener;
import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.session.Session;

import java.util.Properties;
import java.util.Set;

public class ServerStatusProxy extends SessionFacetProxy 
  implements ServerStatusSession
{

  public ServerStatusProxy( Session session, FacetFinder finder )
  {
    super( session, finder );
  }

  /**
   * Returns null when no facet is found; with MyFacetFinder this includes any exception thrown by
   * the real session's lookup.
   */
  private ServerStatusSession getFacet()
  {
    FacetAndSymbol face = getFacetFinder().findFacet( new RawSymbolName( "serverstatus" ), ServerStatusSession.class );
    return (ServerStatusSession)face.getFacet();
  }
  
  /**
   * Reports false without a facet, so a missing facet reads as not connected.
   */
  public boolean isConnected()
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
      return session.isConnected();
    
    return false;
  }

  /**
   * Without a facet the listener is dropped silently and nothing keeps it for a facet that appears
   * later.
   */
  public void addServerStatusListener(ServerStatusListener listener)
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
    {
      session.addServerStatusListener( listener );
    }
  }

  
  public void removeServerStatusListener(ServerStatusListener listener)
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
    {
      session.removeServerStatusListener( listener );
    }
  }
  
  /**
   * This and the other String getters return null without a facet.
   */
  public String getServerAddress()
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
    {
      return session.getServerAddress();
    }
    return null;
  }

  public int getServerPort()
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
    {
      return session.getServerPort();
    }
    return 0;
  }

  public String getLoginName()
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
    {
      return session.getLoginName();
    }
    return null;
  }

  public String getServerPortDescription()
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
    {
      return session.getServerPortDescription();
    }
    return null;
  }

  public String getLocalAddress()
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
    {
      return session.getLocalAddress();
    }
    return null;
  }

  /**
   * Returns -1 without a facet, which differs from the 0 that getServerPort uses.
   */
  public int getConnectionType()
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
    {
      return session.getConnectionType();
    }
    return -1;
  }

  /**
   * Setters and reconnect reach only the facet found at call time; without one the value is
   * discarded.
   */
  public void setConnectionType(int value)
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
    {
      session.setConnectionType( value );
    }
  }

  public void setConnectionParameters( String hostPort )
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
    {
      session.setConnectionParameters( hostPort );
    }    
  }

  public void setAdditionalParameters( Properties params )
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
    {
      session.setAdditionalParameters( params );
    }    
  }

  public void reconnect()
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
    {
      session.reconnect();
    }    
  }

  /**
   * Returns null without a facet, not an empty set, so callers must check before iterating.
   */
  public Set getAvailableConnectionTypes()
  {
    ServerStatusSession session = null;
    if( (session=getFacet()) != null )
    {
      return session.getAvailableConnectionTypes();
    }    
    return null;    
  }
}
