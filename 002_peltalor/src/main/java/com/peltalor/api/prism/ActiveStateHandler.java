/*
 * Makes a virtual order follow market moves as well as fills. The constructor registers this
 * handler as a price listener on the lead tradable and on each leg's tradable. Cancel stops the
 * inherited fill listening first, then unregisters from the same list.
 */
package com.peltalor.api.prism;

import com.peltalor.api.LegOrder;
import com.peltalor.api.PriceChangeEvent;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.api.Tradable;

import java.util.ArrayList;
import java.util.List;

/**
 * Works a virtual order by its fills, like the passive handler, and by the prices of its legs:
 * each price change of the lead or a shadow leg's tradable gives the virtual order the prism's
 * latest leg prices.
 */
class ActiveStateHandler extends PassiveStateHandler implements PriceChangeListener {

	/**
	 * Kept so that cancel removes the listener from exactly the tradables it was added to. A
	 * tradable shared by two legs appears twice, so it gets two add calls and two remove calls.
	 */
	private final List<Tradable> tradables = new ArrayList<Tradable>();

	ActiveStateHandler(PrismVirtualOrder view, PrismAlgorithm pricer) {
		super(view, pricer);
		tradables.add(view.getLeadOrder().getTradable());
		for (LegOrder leg : view.getLegOrders()) {
			tradables.add(leg.getTradable());
		}
		for (Tradable tradable : tradables) {
			tradable.addPriceChangeListener(this);
		}
	}

	@Override
	public void priceChange(PriceChangeEvent evt) {
		view.onPrices(view.getPrism().getPriceHolders());
	}

	@Override
	public void cancel() {
		super.cancel();
		for (Tradable tradable : tradables) {
			tradable.removePriceChangeListener(this);
		}
	}
}
