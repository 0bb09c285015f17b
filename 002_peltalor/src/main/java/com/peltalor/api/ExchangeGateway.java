/*
 * Declares what an exchange connection offers for strategy trading: submitting an array of
 * tradables under a strategy id and group, pricing a list of legs or earlier fills, looking up ids
 * and bid and ask sizes, and answering strategy support, names and descriptors. A StrategyListener
 * is registered through setStrategyListener.
 */
package com.peltalor.api;

import java.util.List;

import com.peltalor.strategy.StrategyDescriptor;
import com.peltalor.strategy.StrategyListener;

public interface ExchangeGateway {

	public final static int EXCHANGE_SUPPORTED = 0;
	public final static int FRONT_END_STRATEGY = 1;
	public final static int PRISM = 2;

	void submitTradables(int stratID, int group, Tradable[] tradables) throws ApiException;

	Price getQuote(List<Tradable> legs, int dependencyGroup, int alternateChoiceIndex) throws ApiException;
	Price getQuoteForLegs(Fill[] r21Fills, Strategy previousSpreadTradable) throws ApiException;

	int[] getIdsFor(int tradableIndex) throws ApiException;

	int[] getBidSizes(int tradableStratID);
	int[] getAskSizes(int tradableStratID);

	boolean isSupported(int strategyID);

	void setStrategyListener(StrategyListener listener) throws ApiException;

	StrategyDescriptor getStrategyFor(Tradable tradable);

	String getStrategyName(Strategy firstLeg);

}
