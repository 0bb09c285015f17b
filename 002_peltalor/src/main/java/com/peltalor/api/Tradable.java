/*
 * Main interface for anything tradable: identity and classification, exchange and commodity links,
 * tick data and several price format accessors, positions and margin per trader account, price
 * reads by index code, level or side, the order book, and listener registration for prices, state,
 * positions and properties. Callers combine the index codes of the type comment with getPrice and
 * the related readers.
 */
package com.peltalor.api;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.swing.ListModel;

/**
 * Anything that can be traded: a future, option, strategy or daily prompt.
 * <p>
 * Prices are read by index code: 0 and 1 best bid and ask, 2 and 3 high and low, 4 settlement, 5
 * last, 25 total volume, 26 to 29 high, low, open and open interest, 30 to 49 the bid depth and 50
 * to 69 the ask depth (level n at 30 + n and 50 + n), 76 and 77 the reference prices.
 */
public interface Tradable extends ApiObject {

	/**
	 * The kinds of tradable.
	 */
	enum Type {
		/**
		 * Four top-level kinds; getSubType refines them.
		 */
		FUTURE, OPTION, STRATEGY, DAILY_PROMPTS
	}

	String getId();

	String getCode();

	String getName();

	String getDescription();

	String getFullDisplayName();

	Type getType();

	/**
	 * A further classification inside the type (0 for the plain kind).
	 */
	int getSubType();

	Exchange getExchange();

	String getExchangeName();

	Commodity getCommodity();

	Commodity getContract();

	String getContractName();

	String getContractDate();

	Commodity getSecurityName();

	String getSecurityId();

	Exchange getInstrumentType();

	Date getExpiryDate();

	Date getLastTradeDate();

	Currency getCurrency();

	double getTickSize();

	double getTickValue();

	int getTickBase();

	TickTable getTickTable();

	PriceFormat getPriceFormat();

	PriceFormat getPriceFormatter();

	PriceFormat getPriceFactory();

	PriceFormat getPriceModel();

	/**
	 * The order types of a strategy tradable.
	 */
	Exchange getStrategy();

	int getPriceType();

	int getLegCount();

	Position getPosition(TraderAccount account);

	/**
	 * Reads one field by index code, e.g. best ask at 1, last at 5, and bid depth level 2 at 30 +
	 * 2 = 32.
	 */
	Price getPrice(int index);

	/**
	 * A price field as the price subscription with the given key reads it.
	 */
	Price getPrice(String subscriptionKey, int index);

	Price getPriceFor(String subscriptionKey, int index);

	/**
	 * The initial margin that an order of the signed lots at the price takes from the account.
	 */
	double calculateMargin(TraderAccount account, Price price, int lots);

	Price getPrice(int index, boolean implied);

	Price findPrice(int index, boolean implied);

	Price getPriceByCode(int code);

	Price getPriceItem(int index);

	Price getPriceLevel(int level);

	Price getPriceLevel(int level, boolean implied);

	Price getQuote(int index);

	Price getMarketPrice(int index);

	Price getBestPrice(int side);

	Price getBestPrice(int side, boolean implied);

	/**
	 * A plain double, unlike the Price that getPrice(5) gives for the last price.
	 */
	double getLastPrice();

	/**
	 * Returned as an int, while getPrice(25) reads total volume as a Price.
	 */
	int getTotalVolume();

	/**
	 * A Swing ListModel; the index list gives reference prices the codes 76 and 77.
	 */
	ListModel getReferencePrices();

	List<OrderBookEntry> getBids();

	List<OrderBookEntry> getAsks();

	int getBidCount();

	int getAskCount();

	void subscribePrices(PriceChangeListener listener);

	void unsubscribePrices(PriceChangeListener listener);

	void addListener(PriceChangeListener listener);

	void removeListener(PriceChangeListener listener);

	void addPriceChangeListener(PriceChangeListener listener);

	void removePriceChangeListener(PriceChangeListener listener);

	void addPriceListener(PriceChangeListener listener);

	void removePriceListener(PriceChangeListener listener);

	void addStateListener(PropertyChangeListener listener);

	void removeStateListener(PropertyChangeListener listener);

	/**
	 * Position listeners are registered for one trader account, and removal takes the account as
	 * well.
	 */
	void addPositionListener(TraderAccount account, PositionListener listener);

	void removePositionListener(TraderAccount account, PositionListener listener);

	void addPositionChangeListener(TraderAccount account, PositionChangeListener listener);

	void removePositionChangeListener(TraderAccount account, PositionChangeListener listener);

	/**
	 * Listens to a single named property through a java.beans PropertyChangeListener.
	 */
	void addPropertyChangeListener(String property, PropertyChangeListener listener);

	void removePropertyChangeListener(String property, PropertyChangeListener listener);
}
