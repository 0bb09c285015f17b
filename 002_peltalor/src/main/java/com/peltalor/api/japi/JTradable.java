/*
 * Holds one tradable's reference data and a live table of price fields keyed by integer index. The
 * session's feed fills the table through publishField, publishValue and clearField, and every
 * price getter reads it back. Each change is stored before listeners are told, so an event's total
 * volume, read from field 25 when the event fires, already includes that change. Order depth and
 * order counts are published separately and read back as copies or as a parsed count. Positions
 * and their listeners belong to the trader account, and the tradable only forwards to them.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Commodity;
import com.peltalor.api.Currency;
import com.peltalor.api.Exchange;
import com.peltalor.api.Fill;
import com.peltalor.api.Future;
import com.peltalor.api.OrderBookEntry;
import com.peltalor.api.OrderQueue;
import com.peltalor.api.OrderRequest;
import com.peltalor.api.Position;
import com.peltalor.api.common.AbstractTraderPosition;
import com.peltalor.api.PositionChangeListener;
import com.peltalor.api.PositionListener;
import com.peltalor.api.Price;
import com.peltalor.api.PriceChangeEvent;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.common.prices.BasePriceFormat;
import com.peltalor.api.common.prices.BasicPrice;
import com.peltalor.api.common.prices.BasicTickTable;
import com.peltalor.api.common.prices.PriceFormatter;
import com.peltalor.api.common.prices.PriceModelFactory;
import com.peltalor.api.pdd.DepthEntry;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * A tradable of a session: its reference data and the price fields published for it. Fields are
 * kept by index code (see {@link com.peltalor.api.Tradable}); each publish or clear tells the price
 * listeners, with the index as the event's flags.
 */
public class JTradable implements Future {

	private final String tradableId;
	private final String name;
	private final Commodity commodity;
	private final String contractDate;
	private final Type type;
	private final PriceFormat priceFormat;
	private double tickValue;
	private Date expiryDate;
	private Date lastTradeDate;
	private Currency currency;

	/**
	 * Price fields by index. A ConcurrentHashMap holds no null values, so a cleared field is
	 * removed rather than stored as null, and every getter reports a missing key as no price.
	 */
	private final Map<Integer, Price> prices = new ConcurrentHashMap<Integer, Price>();
	/**
	 * Replaced as a whole list by publishOrderDepth and never changed in place, so a reader
	 * holding the old list is unaffected.
	 */
	private volatile List<DepthEntry> buyDepth = Collections.emptyList();
	private volatile List<DepthEntry> sellDepth = Collections.emptyList();
	/**
	 * Order counts as the host sent them; count() prefers these to the depth length when they
	 * parse.
	 */
	private volatile String buyOrderCount;
	private volatile String sellOrderCount;

	/**
	 * Copy-on-write, so firing can iterate while listeners are added or removed on another thread;
	 * addPriceChangeListener keeps duplicates out.
	 */
	private final List<PriceChangeListener> priceListeners = new CopyOnWriteArrayList<PriceChangeListener>();
	private final PropertyChangeSupport stateSupport = new PropertyChangeSupport(this);
	private final List<Fill> fills = new CopyOnWriteArrayList<Fill>();
	/** The session whose price feed prices the tradable; set when the session adds it. */
	private volatile JSession session;

	public JTradable(String tradableId, String name, Commodity commodity, String contractDate, Type type,
			PriceFormat priceFormat, double tickValue) {
		this.tradableId = tradableId;
		this.name = name;
		this.commodity = commodity;
		this.contractDate = contractDate;
		this.type = type;
		this.priceFormat = priceFormat;
		this.tickValue = tickValue;
	}

	/**
	 * Starts following the tradable's prices in a position of it, from the current prices.
	 */
	public void initialisePosition(PriceChangeListener position) {
		// The listener is added before the snapshot event, so a price published in between still
		// reaches it. The snapshot carries the last price (field 5), volume 0 and the current
		// total volume.
		addPriceChangeListener(position);
		position.priceChange(new PriceChangeEvent(this, getPrice(5), 0, getTotalVolume(), 5));
	}

	public String getTradableId() {
		return tradableId;
	}

	// ------------------ published fields

	/**
	 * Stores a price field from its canonical text with the volume at it; empty text clears the
	 * field.
	 */
	public void publishField(String priceText, int volume, int index, Date date) {
		// Null or empty text clears the field instead of storing it. For example, publishField("",
		// 10, 3, d) removes field 3 and fires only if that field was set.
		if (priceText == null || priceText.isEmpty()) {
			clearField(index);
			return;
		}
		// Canonical text is read by BasePriceFormat's own parser; any other format falls back to
		// its general parse.
		Price price = priceFormat instanceof BasePriceFormat
				? ((BasePriceFormat) priceFormat).fromCanonicalString(priceText)
				: priceFormat.parse(priceText);
		// A null parse result is refused before the put, since the map cannot hold null.
		if (price == null) {
			throw new IllegalArgumentException("Not a price of " + name + ": " + priceText);
		}
		price = price.step(0, volume);
		// Stored before firing, so listeners that read the tradable during the event see the new
		// value.
		prices.put(index, price);
		firePriceChange(price, volume, index);
	}

	/**
	 * Stores a field that is a number only, such as the total volume at 25: an item with no price
	 * value whose volume is the number.
	 */
	public void publishValue(int value, int index, Date date) {
		// The item's value is NaN and the number travels as its volume, which is how
		// getTotalVolume later reads field 25.
		Price item = new BasicPrice(null, Double.NaN, 0, -1).step(0, value);
		prices.put(index, item);
		firePriceChange(item, value, index);
	}

	public void clearField(int index) {
		// Fires only when a value was actually removed, so clearing an unset field is silent. The
		// event has a null price and volume 0.
		if (prices.remove(index) != null) {
			firePriceChange(null, 0, index);
		}
	}

	public Price getPriceField(int index) {
		return prices.get(index);
	}

	public void publishOrderDepth(List<DepthEntry> buys, List<DepthEntry> sells) {
		// The lists are copied, so later changes to the caller's lists do not reach readers, and
		// readers cannot change these lists.
		buyDepth = Collections.unmodifiableList(new ArrayList<DepthEntry>(buys));
		sellDepth = Collections.unmodifiableList(new ArrayList<DepthEntry>(sells));
	}

	public void setBuyOrderCount(String count) {
		buyOrderCount = count;
	}

	public void setSellOrderCount(String count) {
		sellOrderCount = count;
	}

	public void addFill(Fill fill) {
		fills.add(fill);
	}

	public List<Fill> getFills() {
		return fills;
	}

	private void firePriceChange(Price price, int volume, int index) {
		// With no listeners, both the event and its read of the total volume are skipped.
		if (priceListeners.isEmpty()) {
			return;
		}
		// Total volume is read when the event fires, after the store, so an update to field 25
		// shows in its own event.
		PriceChangeEvent evt = new PriceChangeEvent(this, price, volume, getTotalVolume(), index);
		for (PriceChangeListener l : priceListeners) {
			l.priceChange(evt);
		}
	}

	// ------------------ reference data

	@Override
	public String getId() {
		return tradableId;
	}

	@Override
	public String getCode() {
		return name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return getFullDisplayName();
	}

	@Override
	public String getFullDisplayName() {
		// The contract date is appended after a space when present; with none, the name alone is
		// shown.
		return contractDate == null ? name : name + " " + contractDate;
	}

	@Override
	public String getDateCode() {
		return contractDate;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public int getSubType() {
		return 0;
	}

	@Override
	public Exchange getExchange() {
		// A null commodity gives no exchange, and getExchangeName then returns null too.
		return commodity == null ? null : commodity.getExchange();
	}

	@Override
	public String getExchangeName() {
		Exchange e = getExchange();
		return e == null ? null : e.getName();
	}

	@Override
	public Commodity getCommodity() {
		return commodity;
	}

	@Override
	public Commodity getContract() {
		return commodity;
	}

	@Override
	public String getContractName() {
		return commodity == null ? name : commodity.getName();
	}

	@Override
	public String getContractDate() {
		return contractDate;
	}

	@Override
	public Commodity getSecurityName() {
		return commodity;
	}

	@Override
	public String getSecurityId() {
		return tradableId;
	}

	@Override
	public Exchange getInstrumentType() {
		return getExchange();
	}

	@Override
	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	@Override
	public Date getLastTradeDate() {
		return lastTradeDate;
	}

	public void setLastTradeDate(Date lastTradeDate) {
		this.lastTradeDate = lastTradeDate;
	}

	@Override
	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	@Override
	public double getTickSize() {
		return priceFormat.getTickSize();
	}

	@Override
	public double getTickValue() {
		return tickValue;
	}

	@Override
	public int getTickBase() {
		return getTickTable().getTickBase();
	}

	/**
	 * Tradables here tick by one fixed size: the table of the price format's tick.
	 */
	@Override
	public BasicTickTable getTickTable() {
		// A new table is built on every call from a price model over this tradable's format, and
		// getTickBase reads through such a fresh table as well.
		return BasicTickTable.forFormat(PriceModelFactory.create(0, priceFormat, this));
	}

	@Override
	public PriceFormat getPriceFormat() {
		return priceFormat;
	}

	/**
	 * The host's text of the tradable's prices.
	 */
	@Override
	public PriceFormat getPriceFormatter() {
		// A BasePriceFormat is wrapped in a new PriceFormatter on each call; any other format is
		// returned as it is.
		return priceFormat instanceof BasePriceFormat ? new PriceFormatter((BasePriceFormat) priceFormat) : priceFormat;
	}

	@Override
	public PriceFormat getPriceFactory() {
		return priceFormat;
	}

	@Override
	public PriceFormat getPriceModel() {
		return priceFormat;
	}

	@Override
	public Exchange getStrategy() {
		return getExchange();
	}

	@Override
	public int getPriceType() {
		return 0;
	}

	@Override
	public int getLegCount() {
		return 0;
	}

	/**
	 * The account's position in this tradable (accounts keep their positions).
	 */
	@Override
	public Position getPosition(TraderAccount account) {
		// A null account gives no position. Otherwise the account decides, and a JTraderAccount
		// creates the position on first request.
		return account == null ? null : account.getPosition(this);
	}

	// ------------------ prices

	@Override
	public Price getPrice(int index) {
		return prices.get(index);
	}

	@Override
	public Price getPrice(int index, boolean implied) {
		return prices.get(index);
	}

	/**
	 * A price field as the subscription with the given key reads it; every subscription reads the
	 * same fields.
	 */
	public Price getPrice(String subscriptionKey, int index) {
		return prices.get(index);
	}

	public Price getPriceFor(String subscriptionKey, int index) {
		return getPrice(subscriptionKey, index);
	}

	/**
	 * The account's margin per lot for this tradable times the lots; no margin where the account
	 * has none for it.
	 */
	@Override
	public double calculateMargin(TraderAccount account, Price price, int lots) {
		Double perLot = account == null ? null : account.getMarginPerLot(this);
		// Short lots count like long ones: 500 per lot and lots -3 give 1500. A null per-lot
		// margin, which JTraderAccount always returns, gives 0.
		return perLot == null ? 0 : perLot.doubleValue() * Math.abs(lots);
	}

	@Override
	public Price findPrice(int index, boolean implied) {
		return prices.get(index);
	}

	@Override
	public Price getPriceByCode(int code) {
		return prices.get(code);
	}

	@Override
	public Price getPriceItem(int index) {
		return prices.get(index);
	}

	/**
	 * Level n of the depth: the bid at 30 + n.
	 */
	@Override
	public Price getPriceLevel(int level) {
		return prices.get(30 + level);
	}

	@Override
	public Price getPriceLevel(int level, boolean implied) {
		return getPriceLevel(level);
	}

	@Override
	public Price getQuote(int index) {
		return prices.get(index);
	}

	@Override
	public Price getMarketPrice(int index) {
		return prices.get(index);
	}

	/**
	 * Side 0 is the best bid (field 0), side 1 the best ask (field 1).
	 */
	@Override
	public Price getBestPrice(int side) {
		// Any side other than 0 reads field 1, so an out-of-range side returns the ask.
		return prices.get(side == 0 ? 0 : 1);
	}

	@Override
	public Price getBestPrice(int side, boolean implied) {
		return getBestPrice(side);
	}

	@Override
	public double getLastPrice() {
		Price last = prices.get(5);
		// Returns NaN, not 0, when field 5 is unset.
		return last == null ? Double.NaN : last.getValue();
	}

	@Override
	public int getTotalVolume() {
		Price v = prices.get(25);
		// Field 25 holds the total as the volume of a value item (see publishValue); when unset it
		// reads as 0.
		return v == null ? 0 : v.getVolume();
	}

	@Override
	public ListModel getReferencePrices() {
		// A fresh snapshot model of fields 76 and 77, in that order, skipping any that are unset.
		// Later publishes do not update it.
		DefaultListModel<Price> model = new DefaultListModel<Price>();
		for (int i = 76; i <= 77; i++) {
			Price p = prices.get(i);
			if (p != null) {
				model.addElement(p);
			}
		}
		return model;
	}

	@Override
	public List<OrderBookEntry> getBids() {
		// A new copy on each call, so callers may sort or change it without touching the published
		// depth.
		return new ArrayList<OrderBookEntry>(buyDepth);
	}

	@Override
	public List<OrderBookEntry> getAsks() {
		return new ArrayList<OrderBookEntry>(sellDepth);
	}

	@Override
	public int getBidCount() {
		return count(buyOrderCount, buyDepth);
	}

	@Override
	public int getAskCount() {
		return count(sellOrderCount, sellDepth);
	}

	/**
	 * A published count wins when it parses after trimming, so " 12 " gives 12. Null, blank or
	 * non-numeric text gives the number of depth entries instead.
	 */
	private static int count(String published, List<DepthEntry> depth) {
		if (published != null) {
			try {
				return Integer.parseInt(published.trim());
			} catch (NumberFormatException e) {
				// falls back to the depth
			}
		}
		return depth.size();
	}

	// ------------------ listeners

	void setSession(JSession session) {
		this.session = session;
	}

	/**
	 * Listens to the tradable's prices and subscribes it at the session's price feed, which
	 * publishes the prices into the tradable.
	 */
	@Override
	public void subscribePrices(PriceChangeListener listener) {
		addPriceChangeListener(listener);
		// Without a session or a feed, only the local listener is added and no subscription is
		// sent.
		OrderQueue feed = session == null ? null : session.getPriceFeed();
		if (feed != null) {
			// The request key is the exchange name, contract name and contract date joined by
			// slashes.
			feed.subscribe(new OrderRequest(getExchangeName() + "/" + getContractName() + "/" + contractDate));
		}
	}

	@Override
	public void unsubscribePrices(PriceChangeListener listener) {
		removePriceChangeListener(listener);
	}

	@Override
	public void addListener(PriceChangeListener listener) {
		addPriceChangeListener(listener);
	}

	@Override
	public void removeListener(PriceChangeListener listener) {
		removePriceChangeListener(listener);
	}

	@Override
	public void addPriceChangeListener(PriceChangeListener listener) {
		// Adding a listener that is already present does nothing, so no listener receives an event
		// twice.
		if (!priceListeners.contains(listener)) {
			priceListeners.add(listener);
		}
	}

	@Override
	public void removePriceChangeListener(PriceChangeListener listener) {
		priceListeners.remove(listener);
	}

	@Override
	public void addPriceListener(PriceChangeListener listener) {
		addPriceChangeListener(listener);
	}

	@Override
	public void removePriceListener(PriceChangeListener listener) {
		removePriceChangeListener(listener);
	}

	@Override
	public void addStateListener(PropertyChangeListener listener) {
		stateSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void removeStateListener(PropertyChangeListener listener) {
		stateSupport.removePropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		stateSupport.addPropertyChangeListener(property, listener);
	}

	@Override
	public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
		stateSupport.removePropertyChangeListener(property, listener);
	}

	/** The account's position of this tradable tells the listener of its changes. */
	@Override
	public void addPositionListener(TraderAccount account, PositionListener listener) {
		// With no position the listener is not added and nothing is reported. With JTraderAccount
		// a position always exists, because one is made on request.
		Position p = getPosition(account);
		if (p != null) {
			p.addPositionListener(listener);
		}
	}

	@Override
	public void removePositionListener(TraderAccount account, PositionListener listener) {
		Position p = getPosition(account);
		if (p != null) {
			p.removePositionListener(listener);
		}
	}

	@Override
	public void addPositionChangeListener(TraderAccount account, PositionChangeListener listener) {
		Position p = getPosition(account);
		// Change listeners exist only on AbstractTraderPosition; other Position kinds are skipped.
		if (p instanceof AbstractTraderPosition) {
			((AbstractTraderPosition) p).addChangeListener(listener);
		}
	}

	@Override
	public void removePositionChangeListener(TraderAccount account, PositionChangeListener listener) {
		Position p = getPosition(account);
		if (p instanceof AbstractTraderPosition) {
			((AbstractTraderPosition) p).removeChangeListener(listener);
		}
	}

	@Override
	public String toString() {
		return getFullDisplayName();
	}
}
