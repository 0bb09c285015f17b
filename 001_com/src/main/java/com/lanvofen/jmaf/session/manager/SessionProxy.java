package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.session.SessionFacet;
import com.lanvofen.jmafkit.HibernateFacet;
import com.lanvofen.util.Debug;
import com.lanvofen.util.PackagedException;

import java.lang.reflect.Constructor;

/**
 * One instance is created per openSession call. dispose gives up one reference on the shared node.
 */
final class SessionProxy implements Session
{
  private SessionNode node;
  private MyHibernateFacet hibernateFacet;
  private boolean disposed;
  
  SessionProxy( SessionNode node )
  {
    this.node = node;
    hibernateFacet = new MyHibernateFacet(this);
    disposed = false;
  }

  public final SessionFacet getFacet(Class requestedFacet)
  {
    if( Debug.parametersChecked )
    {
      Debug.requireTrue( requestedFacet != null );
      Debug.requireTrue( SessionFacet.class.isAssignableFrom(requestedFacet) );
    }
    // Fetched before any branch, so an exception here reaches the caller even for HibernateFacet.
    // It is used only by the three-argument constructor below.
    SessionFacet realSessionFacet = node.session.getFacet(requestedFacet);
    
    // Those facets that don't need to politely ask
    // their civilian clothes for a knapsack of
    // underwear, socks, and a roll of Lifesavers before
    // they exit the courtroom to wind up working for
    // the Food Network are sent a super-anorexic,
    // bare bones presentation.
    if( requestedFacet == HibernateFacet.class )
      return this.hibernateFacet;

    // All other Facets can expect the version wearing
    // fake mustache, saggy briefs, and a box of
    // Basic Learning Cards.
    FacetProxyRegistry pr = SessionManager.proxyRegistry;
    // A facet type with no registered proxy class is rejected.
    Class proxyClass = (Class)pr.proxyMap.get(requestedFacet);
    if( proxyClass == null ) throw new IllegalArgumentException();
    // First tries the (Session, FacetFinder) constructor. Proxies built this way look up the real
    // facet on each call.
    try {
      Constructor ctor = 
        proxyClass.getConstructor( SessionManager.nodeConstructorTypes );
      return (SessionFacet)ctor.newInstance( 
        new Object [] { this, node.facetFinder } );
    } catch( Exception e ) {
      // Fallback: (Session, requested facet type, SymbolNameMatcher), handed the real facet
      // fetched above.
      try {
        Constructor ctor = 
          proxyClass.getConstructor( new Class [] { 
            Session.class, requestedFacet, SymbolNameMatcher.class } );
        return (SessionFacet)ctor.newInstance(
          new Object [] { this, realSessionFacet, node.symbolNameMatcher } );
      } catch( Exception e1 ) {
        // Wraps the exception from the first attempt, not from the fallback.
        throw PackagedException.wrap( e );
      }
    }
  }

  public final String getName()
  {
    return node.session.getName();
  }

  /**
   * The last dispose for a node disposes the real session and removes the node, so a later
   * openSession with the same arguments builds a new session.
   */
  public final void dispose()
  {
    synchronized( SessionManager.sessions )
    {
      if( disposed ) return;
      disposed = true;
      if( --node.refCount == 0 )
      {
        node.session.dispose();
        SessionManager.sessions.remove( node );
      }
    }
  }
}
