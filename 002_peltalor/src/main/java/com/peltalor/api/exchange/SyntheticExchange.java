/*
 * Acts as the exchange of client-built strategies and exists only to hold their tradables. Its
 * name, display name and ISO code are all the same fixed string. Lookups for commodities and order
 * types always come back empty or null, so callers must route orders through the legs' real
 * exchanges.
 */
package com.peltalor.api.exchange;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.OrderType;
import com.peltalor.util.TradableCollection;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * The exchange of the strategies the API builds and executes itself (prism strategies): it holds
 * their tradables. It has no commodities or order types of its own: orders on its strategies are
 * placed as orders of the legs' exchanges.
 */
public class SyntheticExchange implements Exchange {

	public static final String NAME = "Prism";

	/**
	 * The only state the exchange keeps; the same collection is returned on every call, so
	 * additions made through it persist.
	 */
	private final TradableCollection tradables = new TradableCollection();

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getFullDisplayName() {
		return NAME;
	}

	@Override
	public String getISOCode() {
		return NAME;
	}

	@Override
	public ExchangeBehaviour getExchangeBehaviour() {
		// No behaviour is defined, so callers that branch on the exchange's behaviour must handle
		// null.
		return null;
	}

	@Override
	public ListModel getCommodities() {
		// A new empty model is built on each call; anything added to it or listening to it is
		// lost.
		return new DefaultListModel<Commodity>();
	}

	@Override
	public Commodity getCommodity(String name) {
		return null;
	}

	@Override
	public TradableCollection getTradables() {
		return tradables;
	}

	@Override
	public ListModel getOrderTypes() {
		return new DefaultListModel<OrderType>();
	}

	@Override
	public OrderType getOrderType(int id) {
		return null;
	}

	@Override
	public OrderType getOrderType(String name) {
		return null;
	}

	@Override
	public int getMinimumNumberOfDecimalsForAveragePrice() {
		// With no commodities there is no tick to size decimals from, so 0 is returned.
		return 0;
	}
}
