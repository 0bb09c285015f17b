/*
 * Gives the algorithm everything about a prism order: its strategy, hot zone, algorithms,
 * template, event log, virtual orders and leg prices. It also gives ways to add, log, stop and
 * cancel orders. The nested interfaces give each piece a narrow type. The default methods map the
 * older accessor names onto the newer ones and read lots, price and PATS id from the order's
 * strategy data.
 */
package com.peltalor.api.prism;

import com.peltalor.api.Order;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.api.PrismView;
import com.peltalor.api.StoppableOrder;

import java.util.List;

/**
 * An order on a prism strategy. It is worked through one virtual order (view) per lead leg, each
 * made of a lead order and shadow orders on the other legs; the orders placed for it are its own.
 */
public interface PrismOrder extends StoppableOrder {

	/**
	 * The algorithms that worked the order and have stopped.
	 */
	interface Algorithms {

		void register(PrismAlgorithm algorithm);
	}

	/**
	 * The template the order was placed from.
	 */
	interface Template {

		/** An amendable template keeps the lead orders at zero lots while the hot zone is on. */
		boolean isAmendable();
	}

	/**
	 * The record of the orders placed for the prism.
	 */
	interface EventLog {

		void recordOrder(OrderSpecification request, String patsId);

		void recordReplacement(Order cancelled, Order replacement);
	}

	/**
	 * Narrows the inherited tradable to the strategy built on the client.
	 */
	@Override
	ClientPrismStrategy getTradable();

	HotzoneSource getHotzoneSource();

	Algorithms getAlgorithms();

	Template getTemplate();

	EventLog getEventLog();

	/** The virtual orders, one per lead leg. */
	List<PrismView> getViews();

	/** The prices of the legs, indexed by leg number. */
	PrismPriceHolder[] getPriceHolders();

	/** The data of the lead leg's order. */
	OrderData getLeadLeg();

	/** Whether the order is one the prism placed for itself. */
	boolean isOwnOrder(OrderData order);

	/** Adds an order placed for the prism. */
	void addOrder(Order order);

	void logOrder(Order order, String text);

	void firePropertyChange(String propertyName, int oldValue, int newValue);

	void stop(String reason) throws OrderException;

	boolean isStopping();

	void cancel(String reason) throws OrderException;

	void cancelOrders(List<Order> orders, String reason) throws OrderException;

	/**
	 * Returns the same list as getViews.
	 */
	default List<PrismView> getStrategies() {
		return getViews();
	}

	/**
	 * getLots, getPrice and getPATSId all read through this method, so they all read
	 * getStrategy().
	 */
	default OrderData getOrderData() {
		return getStrategy();
	}

	/**
	 * The prism order itself, as its algorithm reads it.
	 */
	@Override
	default PrismOrder getOrder() {
		return this;
	}

	default int getLots() {
		return getOrderData().getLots();
	}

	default Price getPrice() {
		return getOrderData().getPrice();
	}

	default String getPATSId() {
		return getOrderData().getPATSId();
	}
}
