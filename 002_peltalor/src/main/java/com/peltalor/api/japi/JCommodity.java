/*
 * Represents one exchange commodity that owns its tradables and fans their price changes out to
 * its own listeners. Adding a tradable registers the commodity as that tradable's price listener,
 * and priceChange passes each event unchanged to every registered listener. The tick size and tick
 * value are fixed per commodity and returned whatever tradable type is asked for. Lists filtered
 * by type are fresh snapshots, while getTradables() and getAllTradables() return the live
 * collection.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.PriceChangeEvent;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.Tradable;
import com.peltalor.util.TradableCollection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * A commodity (contract) of an exchange: its price format, tick size and value, and its tradables.
 * Its price listeners hear the price changes of all its tradables.
 */
public class JCommodity implements Commodity, PriceChangeListener {

	private final int commodityId;
	private final String name;
	private final String description;
	private final Exchange exchange;
	private final PriceFormat priceFormat;
	private final double tickSize;
	private final double tickValue;
	private final TradableCollection tradables = new TradableCollection();
	/**
	 * Copy-on-write lets priceChange iterate while other threads add or remove listeners, and each
	 * event goes to the listeners present when iteration starts.
	 */
	private final List<PriceChangeListener> listeners = new CopyOnWriteArrayList<PriceChangeListener>();

	public JCommodity(int commodityId, String name, String description, Exchange exchange, PriceFormat priceFormat,
			double tickSize, double tickValue) {
		this.commodityId = commodityId;
		this.name = name;
		this.description = description;
		this.exchange = exchange;
		this.priceFormat = priceFormat;
		this.tickSize = tickSize;
		this.tickValue = tickValue;
	}

	public int getCommodityId() {
		return commodityId;
	}

	/**
	 * Adds a tradable of this commodity; its price changes reach the commodity's listeners.
	 */
	public void addTradable(Tradable tradable) {
		tradables.add(tradable);
		// From here on, every price change of the tradable reaches this commodity and through it
		// the commodity's listeners.
		tradable.addPriceChangeListener(this);
	}

	@Override
	public void priceChange(PriceChangeEvent evt) {
		// The event is passed on unchanged, so listeners see the tradable that changed, not the
		// commodity.
		for (PriceChangeListener l : listeners) {
			l.priceChange(evt);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getCode() {
		// The code is the same as the name.
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getFullDisplayName() {
		// The exchange name and the commodity name are joined by one space; with no exchange, only
		// the name is returned.
		return exchange == null ? name : exchange.getName() + " " + name;
	}

	@Override
	public Exchange getExchange() {
		return exchange;
	}

	@Override
	public PriceFormat getPriceFormat() {
		return priceFormat;
	}

	/**
	 * All the commodity's tradables tick alike.
	 */
	@Override
	public double getTickSize(Tradable.Type type) {
		// The type argument is ignored.
		return tickSize;
	}

	@Override
	public double getTickValue(Tradable.Type type) {
		return tickValue;
	}

	@Override
	public ListModel getTradables() {
		return tradables;
	}

	@Override
	public ListModel getTradables(Tradable.Type type) {
		// A new model is filled on each call, so tradables added later do not appear in a list
		// already handed out.
		DefaultListModel<Tradable> model = new DefaultListModel<Tradable>();
		for (int i = 0; i < tradables.getSize(); i++) {
			Tradable t = (Tradable) tradables.getElementAt(i);
			if (t.getType() == type) {
				model.addElement(t);
			}
		}
		return model;
	}

	@Override
	public ListModel getAllTradables() {
		return tradables;
	}

	@Override
	public ListModel getStrategies(Tradable.Type type) {
		// The type passed in is not used: the result always holds the tradables of type STRATEGY.
		return getTradables(Tradable.Type.STRATEGY);
	}

	@Override
	public void addListener(PriceChangeListener listener) {
		// Duplicates are refused by equality, so the same listener registered twice still gets
		// each event once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(PriceChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		return name;
	}
}
