/*
 * Declares the order context and the order actions a trading window works through;
 * DefaultOrderHandler implements it with property events and the session's order manager.
 * Listeners can register for every property or for a single name.
 */
package com.peltalor.generalgui.ui.orders;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderNode;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.util.Disposable;
import com.peltalor.util.StateStore;

/**
 * The order context of a trading window (tradable, account, lots, reference, MiFID II fields) and
 * the order actions taken in it. Listeners hear "selectedTradable", "selectedAccount", "lots",
 * "IMPLIEDS", "hasOrderContext" and "selectedOrders".
 */
public interface OrderHandler extends StateStore, Disposable {

	void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Only events of the named property reach this listener.
	 */
	void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

	Tradable getSelectedTradable();

	void setSelectedTradable(Tradable tradable);

	TraderAccount getSelectedAccount();

	void setSelectedAccount(TraderAccount account);

	int getLots();

	/**
	 * In DefaultOrderHandler, a change fires "lots" and may flip "hasOrderContext"; zero or
	 * negative lots make the context invalid.
	 */
	void setLots(int lots);

	boolean getAutoLots();

	void setAutoLots(boolean autoLots);

	/**
	 * Read-only here; DefaultOrderHandler restores it from saved state, and TradeInitiator passes
	 * it into bracket orders.
	 */
	String getReference();

	/**
	 * Whether prices shown and traded include implied prices.
	 */
	boolean getImpliedPrices();

	/**
	 * A tradable and an account are selected and the lots are positive.
	 */
	boolean hasValidOrderContext();

	/**
	 * DefaultOrderHandler copies the MiFID II fields below into each new order it sends.
	 */
	String getInvestmentDecisionShortCode();

	void setInvestmentDecisionShortCode(String code);

	boolean isCommodityDerivativeIndicator();

	void setCommodityDerivativeIndicator(boolean indicator);

	boolean isAncillaryTrading();

	void setAncillaryTrading(boolean ancillary);

	/**
	 * Sends a new order, after a confirmation when confirm is set; null when nothing was sent.
	 */
	Order newOrder(OrderSpecification orderSpec, boolean confirm, Component linkedComponent) throws OrderException;

	/**
	 * Cancels the account's working orders on the tradable at the price and side.
	 */
	void cancelOrders(Side side, Tradable tradable, Price price, TraderAccount account, Component component) throws OrderException;

	/**
	 * DefaultOrderHandler applies the same amendment to every node that is an Order and leaves
	 * other nodes alone.
	 */
	void amendOrders(ArrayList<OrderNode> orders, OrderAmendment amendment, Component component) throws OrderException;

	/**
	 * Brings the working lots of the orders to the total, newest orders changed first.
	 */
	void lifoAmendOrders(List<Order> orders, int totalLots, Component component) throws OrderException;

	/**
	 * Brings the working lots of the orders to the total, shared out in proportion to each
	 * order's lots.
	 */
	void splitAmendOrders(List<Order> orders, int totalLots, Component component) throws OrderException;
}
