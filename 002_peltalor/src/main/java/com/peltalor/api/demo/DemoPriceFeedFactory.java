/*
 * Builds a new DemoPriceFeed with a fresh MarketManager on every call, so separate feeds never
 * share a book. The null names mean the demo has no server, user, password or port fields.
 */
package com.peltalor.api.demo;

import com.peltalor.api.OrderQueue;
import com.peltalor.api.PriceFeedFactory;
import com.peltalor.api.demo.matching.MarketManager;

/**
 * Makes the demo price feed, each with a matching engine of its own; the demo session given the
 * feed trades in that engine. The demo has no price server, user or port settings.
 */
public class DemoPriceFeedFactory extends PriceFeedFactory {

	@Override
	public OrderQueue getPriceFeed() {
		return new DemoPriceFeed(new MarketManager());
	}

	@Override
	public String getServerAddressName() {
		return null;
	}

	@Override
	public String getUserNameName() {
		return null;
	}

	@Override
	public String getPasswordName() {
		return null;
	}

	@Override
	public String getPortNumberName() {
		return null;
	}

	@Override
	public String toString() {
		return "DEMO";
	}
}
