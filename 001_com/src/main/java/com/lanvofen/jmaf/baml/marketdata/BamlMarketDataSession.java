/*
 * Session contract that adds one request: a symbol lookup by root symbol, filter and a
 * composite-symbol flag.
 */
package com.lanvofen.jmaf.baml.marketdata;

import com.lanvofen.jmaf.baml.BamlBaseSession;

public interface BamlMarketDataSession extends BamlBaseSession {

   public int requestSymbolLookup(String symbolRoot, BamlSymbolLookupFilter filter, boolean includeCompositeSymbols);
}
