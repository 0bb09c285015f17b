/*
 * A read-only view of one account's position in a tradable. It gives lot counts split by future
 * and option, average prices, and profit and loss in the whole, today and cumulative scopes. The
 * working orders come as OrderView price levels, the adjustments that built the position as a
 * ListModel, and changes are reported to PositionListener observers as PositionEvents.
 */
package com.peltalor.api;

import java.util.Iterator;

import javax.swing.ListModel;

/**
 * The position of one trader account in one tradable: lots bought and sold, average prices,
 * profit and loss, and the working orders by price level.
 * <p>
 * Plain figures cover the whole position, "Today" figures only today's trades, "Cumulative"
 * figures include the start-of-day position.
 */
public interface Position {

	Tradable getTradable();

	Tradable getTradable2();

	/**
	 * The contract the position's prices are shown in.
	 */
	Tradable getContract();

	TraderAccount getTraderAccount();

	Position getTagPosition();

	Position getCounterPosition();

	int getBoughtLots();

	int getSoldLots();

	int getFutureBoughtLots();

	int getFutureSoldLots();

	int getOptionBoughtLots();

	int getOptionSoldLots();

	int getBuyLots();

	int getSellLots();

	int getNetLots();

	int getBuys();

	int getSells();

	int getTodayBuys();

	int getTodaySells();

	int getCumulativeBuys();

	int getCumulativeSells();

	int getNetOnDay();

	double getAveragePrice();

	double getFutureAveragePrice();

	double getOptionAveragePrice();

	double getBuyAveragePrice();

	double getFutureBuyAveragePrice();

	double getOptionBuyAveragePrice();

	double getSellAveragePrice();

	double getFutureSellAveragePrice();

	double getOptionSellAveragePrice();

	double getBuysAveragePrice();

	double getSellsAveragePrice();

	double getTodayAveragePrice();

	double getTodayBuysAveragePrice();

	double getTodaySellsAveragePrice();

	double getCumulativeAveragePrice();

	double getCumulativeBuysAveragePrice();

	double getCumulativeSellsAveragePrice();

	double getUnrealizedPnl();

	double getOptionUnrealizedPnl();

	double getOptionTotalPnl();

	double getFutureUnrealizedPnl();

	double getFutureTotalPnl();

	double getRealizedPnl();

	double getFutureRealizedPnl();

	double getOptionRealizedPnl();

	double getTotalPnl();

	double getBidPnl();

	double getAskPnl();

	double getOpenPL();

	double getCumPL();

	double getTotalPL();

	double getTodayOpenPL();

	double getTodayCumPL();

	double getTodayTotalPL();

	double getCumulativeOpenPL();

	double getCumulativeCumPL();

	double getCumulativeTotalPL();

	double getOpenExposure();

	double getPLBurnRate();

	/**
	 * The only figure returned boxed, so callers must allow for null where the other figures are
	 * primitive numbers.
	 */
	Double getMarginPaid();

	double getFees();

	OrderView getPriceLevel(Price price);

	OrderView getLevel(Price price);

	Iterator<OrderView> getPriceLevels();

	Iterator<OrderView> getOrderViews();

	Iterator<OrderView> orderIterator();

	ListModel getAdjustments();

	boolean hasAdjustments();

	/**
	 * addListener takes the same listener type as addPositionListener; removePositionListener is
	 * the only removal method offered.
	 */
	void addPositionListener(PositionListener listener);

	boolean removePositionListener(PositionListener listener);

	void addListener(PositionListener listener);
}
