/*
 * Wraps another market depth provider and merges its entries into levels, one per market maker,
 * price and open flag. It keeps a sorted list and a key-to-level map for each side. Added,
 * updated, removed and changed events each update the affected side's list and map, then pass the
 * original event on to this object's listeners. Status events are passed on with this object as
 * the source. When a symbol is given, its format definition formats every level's price, and any
 * update to it reformats all levels and resets the listeners.
 */
package com.lanvofen.jmaf.marketdepth;

import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.runtime.LiveChartState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Market depth provider that aggregate same mmid/price levels.
 */
public final class MarketDepthMBBProvider implements FormatDefinitionUpdateListener, StatusListener,
                                                     MarketDepthListener, MarketDepthProvider {
	/**
	 * Wrapped source of raw entries; never null after construction, and dispose disposes it too.
	 */
	private MarketDepthProvider provider;
	/**
	 * Per-side lists of MarketDepthMBBData levels, kept sorted; getEntry and getEntries read them
	 * directly.
	 */
	private List bids, asks;
	/**
	 * Hold the same level objects as the lists, keyed by makeKey; every add or remove is made on
	 * both so they stay in step.
	 */
	private Map bidsByKey, asksByKey;
	private List listeners;
	private List statusListeners;
	/**
	 * Null when constructed without a symbol; prices are then left unformatted.
	 */
	private LiveFormatDef formatDefinition;

	public MarketDepthMBBProvider(String symbol, MarketDepthProvider provider) {
		super();
		this.provider = provider;
		if (this.provider == null) throw new IllegalArgumentException("provider can not be null");

		bids = new ArrayList();
		asks = new ArrayList();
		bidsByKey = new HashMap();
		asksByKey = new HashMap();
		listeners = new ArrayList();
		statusListeners = new ArrayList();
		if (symbol != null) {
			formatDefinition = ((SymbolPropertiesSession)LiveChartState.getInstance().getSession().getFacet(SymbolPropertiesSession.class))
			                   .getFormatDefinitionFor(new RawSymbolName(symbol));
			// Registers so that onFormatDefinitionUpdated can reformat prices when the definition
			// changes.
			formatDefinition.addFormatDefinitionUpdateListener(this);
		}
		// Registration comes after every field is set, so any callback from the provider finds the
		// lists and maps ready.
		this.provider.addListener(this);
		this.provider.addStatusListener(this);
	}

	public final int getCount(boolean bid) {
		return getSideList(bid).size();
	}

	public final MarketDepthData getEntry(int row, boolean bid) {
		List side_ = getSideList(bid);
		// An out-of-range row gives null rather than an exception.
		if (row>=0 && row<side_.size()) return (MarketDepthData)side_.get(row);
		return null;
	}

	public final MarketDepthData[] getEntries(boolean bid) {
		List side_ = getSideList(bid);
		return (MarketDepthData[])side_.toArray(new MarketDepthData[0]);
	}

	public final void setTimeDisplayType(int displayType) {
		this.provider.setTimeDisplayType(displayType);
	}

	public final void addListener(MarketDepthListener l) {
		// A duplicate add is ignored; a new listener with data already present gets onReset at
		// once so it can read the full state.
		if (listeners.contains(l)==false) {
			listeners.add(l);
			if (bids.size()>0 || asks.size()>0) l.onReset();
		}
	}

	public final void removeListener(MarketDepthListener l) {
		listeners.remove(l);
	}

	private String buildKey(MarketDepthData md) {
		return makeKey(md.getMMID(), md.getPriceString(), md.isOpen());
	}

	/** Key of an aggregated level: market maker, price and open ("0") or not ("1"). */
	private static String makeKey(String mmid, String price, boolean open) {
		// Example: mmid "MM1", price "10.25", open gives "MM1_10.25_0".
		return mmid + "_" + price + "_" + (open ? "0" : "1");
	}

	private List getSideList(boolean isBid) {
		return isBid ? bids : asks;
	}

	private Map getSideMap(boolean isBid) {
		return isBid ? bidsByKey : asksByKey;
	}

	private MarketDepthData[] getSnapshot(boolean isBid) {
		return provider.getEntries(isBid);
	}

	private MarketDepthMBBData wrap(MarketDepthData md) {
		// Starts a new level from a single raw entry; the price is formatted only when a
		// definition exists.
		final MarketDepthMBBData mbb = new MarketDepthMBBData(md);
		if (formatDefinition!=null) mbb.formatPrice(formatDefinition.getFormatDefinition());
		return mbb;
	}

	/**
	 * A null filter merges every snapshot entry, while a key merges only the entries with that
	 * key. Entries whose key already has a level go through addOrder; the others start a new
	 * level. Sorting is optional so onChanged can sort once after its second pass.
	 */
	private void fillSide(List list, Map map, MarketDepthData[] snapshot, String filter, boolean sortIt) {
		for (MarketDepthData md : snapshot) {
			final String key = buildKey(md);
			if (filter==null || filter!=null && filter.equals(key)) {
				MarketDepthMBBData mbb = (MarketDepthMBBData)map.get(key);
				if (mbb!=null) mbb.addOrder(md.getSize());
				else {
					mbb = wrap(md);
					map.put(key, mbb);
					list.add(mbb);
				}
			}
		}
		if (sortIt) Collections.sort(list);
	}

	private void notifyListeners() {
		for (MarketDepthListener lstnr : (List<MarketDepthListener>)listeners) lstnr.onReset();
	}

	public final void onReset() {
		for (int i=0; i<2; i++) {
			final boolean isBid = i==0 ? true : false;
			final List list = getSideList(isBid);
			final Map map = getSideMap(isBid);
			final MarketDepthData[] snapshot = getSnapshot(isBid);
			// Both containers are cleared before refilling; otherwise the merged sizes would be
			// counted twice.
			list.clear();
			map.clear();
			// Rebuilds the side from the provider's current snapshot: i=0 is bids, i=1 asks.
			// Listeners get a single onReset after both sides are done.
			fillSide(list, map, snapshot, null, true);
		}
		notifyListeners();
	}

	public final void onAdded(MarketDepthData md) {
		final boolean isBid = md.isBid();
		final List list = getSideList(isBid);
		final Map map = getSideMap(isBid);
		final String key = buildKey(md);
		MarketDepthMBBData mbb = (MarketDepthMBBData)map.get(key);
		if (mbb!=null) mbb.addOrder(md.getSize());
		else {
			mbb = wrap(md);
			map.put(key, mbb);
			list.add(mbb);
		}
		Collections.sort(list);
		// Listeners receive the raw entry, not the merged level.
		for (MarketDepthListener lstnr : (List<MarketDepthListener>)listeners) lstnr.onAdded(md);
	}

	/**
	 * Moves the order from the open level to the non-open level of the same mmid and price. A
	 * level holding only this order is dropped whole rather than reduced.
	 */
	public final void onUpdated(MarketDepthData md) {
		final boolean isBid = md.isBid();
		final List list = getSideList(isBid);
		final Map map = getSideMap(isBid);
	       	String key = makeKey(md.getMMID(), md.getPriceString(), true);
		MarketDepthMBBData mbb = (MarketDepthMBBData)map.get(key);
		if (mbb!=null) {
			// A level holding more than one order is reduced by this order's size; otherwise it is
			// removed from both list and map.
			if (mbb.getOrdersCount()>1) mbb.removeOrder(md.getSize());
			else {
				list.remove(mbb);
				map.remove(key);
			}
		}
	       	key = makeKey(md.getMMID(), md.getPriceString(), false);
		mbb = (MarketDepthMBBData)map.get(key);
		// The non-open level takes the order, or is created from it.
		if (mbb!=null) mbb.addOrder(md.getSize());
		else {
			mbb = wrap(md);
			map.put(key, mbb);
			list.add(mbb);
		}
		Collections.sort(list);
		for (MarketDepthListener lstnr : (List<MarketDepthListener>)listeners) lstnr.onUpdated(md);
	}

	public final void onRemoved(MarketDepthData md) {
		final boolean isBid = md.isBid();
		final List list = getSideList(isBid);
		final Map map = getSideMap(isBid);
		final String key = buildKey(md);
		MarketDepthMBBData mbb = (MarketDepthMBBData)map.get(key);
		// An entry with no matching level is dropped silently and no listener is told.
		if (mbb==null) return;
		if (mbb.getOrdersCount()>1) {
			mbb.removeOrder(md.getSize());
			// Only a reduced level needs re-sorting; removing a whole element leaves the order
			// intact.
			Collections.sort(list);
		} else {
			list.remove(mbb);
			map.remove(key);
		}
		for (MarketDepthListener lstnr : (List<MarketDepthListener>)listeners) lstnr.onRemoved(md);
	}

	/**
	 * Trades are neither merged nor forwarded.
	 */
	public final void onTrade(DateTime time, double price, int size,
	                          String exchangeCode, String formCode, String regionCode) {
	}

	/**
	 * Rebuilds both the open and non-open levels for md's mmid and price from a fresh snapshot of
	 * that side. Each old level is dropped, then refilled from the matching snapshot entries only.
	 * Example: two open entries at MM1/10.25 become one level made from the first, with the second
	 * merged through addOrder.
	 */
	public final void onChanged(MarketDepthData md) {
		final boolean isBid = md.isBid();
		final List list = getSideList(isBid);
		final Map map = getSideMap(isBid);
		final MarketDepthData[] snapshot = getSnapshot(isBid);
	       	String key = makeKey(md.getMMID(), md.getPriceString(), true);
		MarketDepthMBBData mbb = (MarketDepthMBBData)map.get(key);
		if (mbb!=null) {
			list.remove(mbb);
			map.remove(key);
		}
		fillSide(list, map, snapshot, key, false);
		key = makeKey(md.getMMID(), md.getPriceString(), false);
		mbb = (MarketDepthMBBData)map.get(key);
		if (mbb!=null) {
			list.remove(mbb);
			map.remove(key);
		}
		fillSide(list, map, snapshot, key, true);
		for (MarketDepthListener lstnr : (List<MarketDepthListener>)listeners) lstnr.onChanged(md);
	}

	public final void addStatusListener(StatusListener sl) {
		// Unlike addListener there is no duplicate check, and the current status is sent at once.
		statusListeners.add(sl);
		sl.onStatusSet(this, provider.getStatus());
	}

	public final void removeStatusListener(StatusListener sl) {
		statusListeners.remove(sl);
		// The removed listener gets a final onStatusCleared with the current status.
		sl.onStatusCleared(this, provider.getStatus());
	}

	public final int getStatus() {
		return provider.getStatus();
	}

	public final OpinionInfoListener getStatusDescription() {
		return provider.getStatusDescription();
	}

	public final void onStatusSet(StatusSource statusSource, int status) {
		// Passed on with this object as the source, so listeners see the merging provider rather
		// than the wrapped one.
		for (StatusListener lstnr : (List<StatusListener>)statusListeners) lstnr.onStatusSet(this, status);
	}

	public final void onStatusCleared(StatusSource statusSource, int status) {
		for (StatusListener lstnr : (List<StatusListener>)statusListeners) lstnr.onStatusCleared(this, status);
	}

	public final void onStatusChanged(StatusSource statusSource, int oldStatus, int newStatus) {
		for (StatusListener lstnr : (List<StatusListener>)statusListeners) lstnr.onStatusChanged(this, oldStatus, newStatus);
	}

	public final void onFormatDefinitionUpdated(LiveFormatDef fd) {
		// A different instance replaces the old one, which is disposed, and a clone is kept. All
		// levels are then reformatted and listeners reset.
		if (formatDefinition!=fd) {
			formatDefinition.dispose();
			formatDefinition = (LiveFormatDef)fd.clone();
		}
		for (MarketDepthMBBData mbb : (List<MarketDepthMBBData>)bids) mbb.formatPrice(formatDefinition.getFormatDefinition());
		for (MarketDepthMBBData mbb : (List<MarketDepthMBBData>)asks) mbb.formatPrice(formatDefinition.getFormatDefinition());
		notifyListeners();
	}

	public final void dispose() {
		// Listeners are removed before the wrapped provider is disposed, so this object no longer
		// gets its events.
		provider.removeListener(this);
		provider.removeStatusListener(this);
		if (formatDefinition!=null) {
			formatDefinition.removeFormatDefinitionUpdateListener(this);
			formatDefinition.dispose();
		}
		provider.dispose();
	}

}
