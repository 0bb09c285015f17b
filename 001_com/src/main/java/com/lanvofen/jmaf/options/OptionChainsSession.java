/*
 * Session facet that hands out the option chains for a given underlying market symbol.
 */
package com.lanvofen.jmaf.options;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.SessionFacet;

public interface OptionChainsSession extends SessionFacet
{
  public OptionChains getOptionChainsFor(RawSymbolName underlyiongMarket);
}
