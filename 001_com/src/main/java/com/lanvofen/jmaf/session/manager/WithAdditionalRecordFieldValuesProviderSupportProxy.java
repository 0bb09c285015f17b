/*
 * Forwards provider registration and lookup to the facet that the finder returns for the fixed
 * symbol name "ccs", looked up again on every call. Unlike the other proxies it has no fallback:
 * when no facet is found, each method fails with a NullPointerException.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.AdditionalRecordFieldValuesProvider;
import com.lanvofen.jmaf.tuple.WithAdditionalRecordFieldValuesProviderSupport;

public class WithAdditionalRecordFieldValuesProviderSupportProxy extends SessionFacetProxy 
  implements WithAdditionalRecordFieldValuesProviderSupport
{

  public WithAdditionalRecordFieldValuesProviderSupportProxy( Session session, FacetFinder finder )
  {
    super( session, finder );
  }

  private WithAdditionalRecordFieldValuesProviderSupport getFacet()
  {
    FacetAndSymbol face = 
      getFacetFinder().findFacet(
        new RawSymbolName(
          "ccs"), WithAdditionalRecordFieldValuesProviderSupport.class );
    return (WithAdditionalRecordFieldValuesProviderSupport)face.getFacet();
  }
  
  /**
   * Registration goes to whichever facet is found at call time; the proxy keeps no list of its
   * own.
   */
  public void registerProvider( AdditionalRecordFieldValuesProvider provider )
  {
    getFacet().registerProvider(provider);
  }

  public AdditionalRecordFieldValuesProvider findProviderFor(ActiveField self)
  {
    return getFacet().findProviderFor( self );
  }

  public boolean isProvided(ActiveField field)
  {
    return getFacet().isProvided(field); 
  }

}
