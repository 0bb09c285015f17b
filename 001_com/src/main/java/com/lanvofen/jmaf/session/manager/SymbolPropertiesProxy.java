/*
 * Answers symbol property queries by asking the finder for the SymbolPropertiesSession facet keyed
 * by the caller's own symbol, unlike the other proxies, which use a fixed name. When a facet is
 * found, the query goes to it with the symbol that the finder returned. Otherwise each method
 * builds a local default object, so a missing facet never yields null. The one-argument forms
 * delegate with isTime set to false.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.SimpleErgonomicName;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.jmaf.util.SimpleTimeZoneOffset;

public class SymbolPropertiesProxy extends SessionFacetProxy 
  implements SymbolPropertiesSession
{

  public SymbolPropertiesProxy( Session session, FacetFinder finder )
  {
    super( session, finder );
  }

  public LiveFormatDef getFormatDefinitionFor(RawSymbolName rsn)
  {
    return getFormatDefinitionFor( rsn, false );
  }

  public ErgonomicName getErgonomicNameFor(RawSymbolName rsn)
  {
    return getErgonomicNameFor( rsn, false );
  }
  
  public TimeZoneOffset getTimeZoneOffsetFor(RawSymbolName rsn)
  {
    return getTimeZoneOffsetFor( rsn, false );
  }

  public LiveFormatDef getFormatDefinitionFor(RawSymbolName rsn, boolean isTime)
  {
    // Without a facet, a default format definition is returned
    // instead of null.
    FacetAndSymbol facet = getFacetFinder().findFacet(rsn, SymbolPropertiesSession.class );
    SymbolPropertiesSession session = (SymbolPropertiesSession)facet.getFacet();
    // The query uses the symbol the finder returns, not rsn; with MyFacetFinder the two are the
    // same object.
    RawSymbolName symbolName = facet.getSymbol();
    
    if( session != null )
      return session.getFormatDefinitionFor(symbolName,isTime);
    else
    {
      // A fresh default object is built on every call without a facet; nothing is cached.
      LiveFormatDef lfd = new SimpleLiveFormatDef(
        new FormatDefinition(2,1,1), 2 );
      return lfd;
    }
  }

  public ErgonomicName getErgonomicNameFor(RawSymbolName rsn, boolean isTime)
  {
    // Without a facet, the symbol name itself serves as the
    // ergonomic name instead of null.
    FacetAndSymbol facet = getFacetFinder().findFacet(rsn, SymbolPropertiesSession.class );
    SymbolPropertiesSession session = (SymbolPropertiesSession)facet.getFacet();
    RawSymbolName symbolName = facet.getSymbol();
    
    if( session != null )
      return session.getErgonomicNameFor( symbolName, isTime );
    else
    {
      // Both name arguments are the raw symbol's text, so for a symbol whose toString is "ABC" the
      // fallback reports "ABC" twice.
      SimpleErgonomicName simpleErgonomicName = new SimpleErgonomicName( 
        symbolName.toString(), symbolName.toString(), 
        2 );
      return simpleErgonomicName;
    }
  }

  public TimeZoneOffset getTimeZoneOffsetFor(RawSymbolName rsn, boolean isTime)
  {
    // Without a facet, a zero time zone offset is returned
    // instead of null.
    FacetAndSymbol facet = getFacetFinder().findFacet(rsn, SymbolPropertiesSession.class );
    SymbolPropertiesSession session = (SymbolPropertiesSession)facet.getFacet();
    RawSymbolName symbolName = facet.getSymbol();
    
    if( session != null )
      return session.getTimeZoneOffsetFor( symbolName, isTime );
    else
    {
      SimpleTimeZoneOffset stzo = new SimpleTimeZoneOffset( 0, 2 );
      return stzo;
    }
  }

}
