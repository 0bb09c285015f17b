/*
 * Looks up facets on the real session of its SessionNode and turns any exception from that lookup
 * into an absent facet.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.SessionFacet;

final class MyFacetFinder implements FacetFinder
{
  private SessionNode node;
  
  MyFacetFinder( SessionNode node )
  {
    this.node = node;
  }

  public final FacetAndSymbol findFacet(
    RawSymbolName rsn, 
    Class interfaceType
    )
  {
    try {
      // The symbol is handed back unchanged; if the lookup throws, the facet in the pair is null.
      return new FacetAndSymbol( node.session.getFacet(interfaceType), rsn );
    }
    catch( Exception e ) {
      return new FacetAndSymbol(null, rsn );
    }
  }

  public final SessionFacet [] findFacets(Class interfaceType)
  {
    try {
      // The array is empty only when the lookup throws.
      return new SessionFacet [] { node.session.getFacet(interfaceType) };
    }
    catch( Exception e ) {
      return new SessionFacet[0];
    }
  }
}
