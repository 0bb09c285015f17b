/*
 * Session facet that gives a market depth provider for a raw symbol, exchange, depth type and
 * grouping.
 */
package com.lanvofen.jmaf.marketdepth;

import com.lanvofen.jmaf.session.SessionFacet;

public interface MarketDepthSession extends SessionFacet {

	MarketDepthProvider getMarketDepthFor(String rawSymbol, int exchangeType, int marketDepthType,
	                                      int groupingType);

}
