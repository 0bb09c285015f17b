/*
 * Aggregates the orders resting at one price level of a trader position into lot totals exposed
 * through OrderView. addOrder subscribes to each order's "orderInfo" and "filledLots" changes.
 * Every change recomputes all totals from scratch and then notifies the owning
 * AbstractTraderPosition on the Swing event thread. An order whose info names a different account
 * than the filter is removed. An order whose price no longer matches this level is removed and
 * passed to the owner's addOrder. Totals are split by side, by stop versus non-stop orders, and by
 * inactive state.
 */
package com.peltalor.api.common;

import com.peltalor.api.Order;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderView;
import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.api.TraderAccount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

public class OrderPositionModel implements OrderView, PropertyChangeListener {

	private AbstractTraderPosition tradeAccountOwner;

	private Price price;

	private DefaultListModel orders;

	/**
	 * Working lots of non-stop buy orders that are not real-synthetic or are triggered; returned
	 * by getQuantity.
	 */
	private int workingLotsTotal;

	/**
	 * Filled lots of non-stop buy orders that are not completed.
	 */
	private int filledBuyLots;

	/**
	 * Working lots of non-stop sell orders that are not real-synthetic or are triggered; returned
	 * by getFilledLots.
	 */
	private int workingSellLots;

	private int filledSellLots;

	/**
	 * Working lots of sell stop orders, inactive ones included; returned by getDepth.
	 */
	private int workingSellTotal;

	/**
	 * Working lots of buy stop orders, inactive ones included; returned by getOpenLots.
	 */
	private int workingBuyTotal;
	
	/**
	 * Like the stop totals, but leaving out inactive orders.
	 */
	private int stopSellLots;
	
	private int stopBuyLots;
	
	/**
	 * Non-stop working lots excluding inactive orders, per side; returned by getLotsFor.
	 */
	private int buyWorkingNonStop;
	
	private int sellWorkingNonStop;
	
	/**
	 * Taken from the owner at construction; when non-null, an order whose info carries another
	 * account (compared by reference) is dropped.
	 */
	private TraderAccount traderAccountFilter;
	
	OrderPositionModel(AbstractTraderPosition tradeAccountOwner, Price price) {
		this.tradeAccountOwner = tradeAccountOwner;
		this.price = price;
		this.traderAccountFilter = tradeAccountOwner.getTraderAccount();
	}

	@Override
	public Price getPrice() {
		return price;
	}

	@Override
	public int getQuantity() {
		return workingLotsTotal;
	}

	public int getFilledBuyLots() {
		return filledBuyLots;
	}

	@Override
	public int getFilledLots() {
		return workingSellLots;
	}

	public int getFilledSellLots() {
		return filledSellLots;
	}
	
	@Override
	public int getOpenLots() {
		return workingBuyTotal;
	}

	@Override
	public int getDepth() {
		return workingSellTotal;
	}

	@Override
	public ListModel getLevelsModel() {
		return orders;
	}
	
	public int getStopSellLots() {
		return stopSellLots;
	}
	
	public int getStopBuyLots() {
		return stopBuyLots;
	}

	/**
	 * The list is created lazily under the lock on this. An order already present is ignored, so
	 * listeners are never registered twice. The owner's recalcStockPnl runs before the totals are
	 * rebuilt.
	 */
	public void addOrder(Order order) {
		synchronized (this) {
			if (orders == null) {
				orders = new DefaultListModel();
			}
		}

		if (!orders.contains(order)) {
			order.addPropertyChangeListener("orderInfo", this);
			order.addPropertyChangeListener("filledLots", this);
			synchronized (orders) {
				orders.addElement(order);
				tradeAccountOwner.recalcStockPnl();
				recalculateTotals();
			}
		}
	}

	public boolean containsOrder(Order order) {
		if (orders != null) {
			return orders.contains(order);
		}
		
		return false;
	}

	/**
	 * Events whose source is not an Order are ignored. A null price counts as 0.0 on either side,
	 * so a null order price at a level priced 0.0 only triggers a recount.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() instanceof Order) {
			String name = evt.getPropertyName();
			if (name.equals("orderInfo")) {
				Order order = (Order) evt.getSource();
				OrderData oldInfo = (OrderData) evt.getOldValue();
				OrderData newInfo = (OrderData) evt.getNewValue();
				if (traderAccountFilter != null &&
					newInfo.getTraderAccount() != traderAccountFilter) {
					onOrderChanged(oldInfo, order);
				} else {
					double newPrice = 0.0;
					double oldPrice = 0.0;
					if (newInfo.getPrice() != null) {
						newPrice = newInfo.getPrice().getValue();
					}
					if (getPrice() != null) {
						oldPrice = getPrice().getValue();
					}
					if (newPrice != oldPrice) {
						onOrderChanged(oldInfo, order);
						tradeAccountOwner.addOrder(order);
					} else {
						recalculateTotals();
					}
				}
			} else if (name.equals("filledLots")) {
				recalculateTotals();
			}
		}
	}

	private void onOrderChanged(OrderData oldInfo, Order order) {
		removeOrder(order);
		recalculateTotals();
	}

	/**
	 * Requires the list created by addOrder. Every counter is zeroed and rebuilt from each order's
	 * getStrategy() data, and stop orders skip the non-stop totals through continue. Notification
	 * is posted with invokeLater, so the owner's listeners run later on the event dispatch thread.
	 */
	private void recalculateTotals() {
		workingBuyTotal = 0;
		workingSellTotal = 0;
		filledBuyLots = 0;
		workingLotsTotal = 0;
		filledSellLots = 0;
		workingSellLots = 0;
		stopSellLots = 0;
		stopBuyLots = 0;
		buyWorkingNonStop = 0;
		sellWorkingNonStop = 0;
		for (int i = 0; i < orders.getSize(); i++) {
			Order order = (Order) orders.getElementAt(i);
			OrderData orderInfo = order.getStrategy();
			if (isStopOrder(order)) {
				if (order.getSide() == Side.BUY) {
					workingBuyTotal += orderInfo.getWorkingLots();
					if (!orderInfo.isInactive()) {
						stopBuyLots += orderInfo.getWorkingLots();
					}
				} else {
					workingSellTotal += orderInfo.getWorkingLots();
					if (!orderInfo.isInactive()) {
						stopSellLots += orderInfo.getWorkingLots();
					}
				}
				continue;
			}
			
			if (order.getSide() == Side.BUY) {
				if (!orderInfo.isCompleted()) {
					filledBuyLots += orderInfo.getFilledLots();
				}
				if (!order.getType().isRealSynthetic() || orderInfo.isTriggered()) {
					workingLotsTotal += orderInfo.getWorkingLots();
					if (!orderInfo.isInactive()) {
						buyWorkingNonStop += orderInfo.getWorkingLots();
					} 
				}
			} else {
				if (!orderInfo.isCompleted()) {
					filledSellLots += orderInfo.getFilledLots();
				}
				if (!order.getType().isRealSynthetic() || orderInfo.isTriggered()) {
					workingSellLots += orderInfo.getWorkingLots();
					if (!orderInfo.isInactive()) {
						sellWorkingNonStop += orderInfo.getWorkingLots();
					}
				}
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				tradeAccountOwner.fireChangeListeners();
				tradeAccountOwner.firePositionChanged(price, 65535L);
			}
		});
	}

	/**
	 * Deregisters both the general listener and the two per-property listeners, then recounts.
	 */
	public void removeOrder(Order order) {
		orders.removeElement(order);
		order.removePropertyChangeListener(this);
		order.removePropertyChangeListener("orderInfo", this);
		order.removePropertyChangeListener("filledLots", this);
		recalculateTotals();
	}

	public void removeListeners() {
		for (int i = 0; i < orders.getSize(); i++) {
			Order order = (Order) orders.getElementAt(i);
			order.removePropertyChangeListener("orderInfo", this);
			order.removePropertyChangeListener("filledLots", this);
		}
	}

	@Override
	public int getLotsFor(boolean buy) {
		int lots = 0;
		if (buy) {
			lots = buyWorkingNonStop;
		} else {
			lots = sellWorkingNonStop;
		}
		return lots;
	}
	
	/**
	 * Prefers the order type in the strategy data, falls back to the order's own type, and is
	 * false when both are null.
	 */
	public boolean isStopOrder(Order order) {
		boolean stop = false;
		if (order.getStrategy().getOrderType() != null) {
			stop = order.getStrategy().getOrderType().isStop();
		} else if (order.getType() != null) { 
			stop = order.getType().isStop();
		}
		return stop;
	}

}
