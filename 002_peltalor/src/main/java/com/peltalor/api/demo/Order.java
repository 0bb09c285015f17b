/*
 * Holds one order of the demo engine and its mutable state, kept in a private OrderData subclass
 * that only this class changes. fill, applyUpdate, reject and cancel change the state under the
 * order's lock. Fills pile up in a list until sendUpdate passes the order to its owner callback
 * and then clears them, so an owner must read getNewFills during the callback. Market volume
 * orders from create have no type and no owner, so they are never passed to anyone.
 */
package com.peltalor.api.demo;

import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * An order in the demo matching engine. It keeps its state in an {@link OrderData}; fills,
 * amendments and rejections change that state, and {@link #sendUpdate()} hands the order to its
 * owner (the session that placed it), together with the fills made since the last update.
 * <p>
 * Orders made by {@link #create} stand for the volume the market itself quotes at a price: they
 * belong to {@value #ORDER_GENERATOR}, are "market price" orders (one per price level) and have no
 * owner.
 */
public class Order {

	public static final String ORDER_GENERATOR = "ORDER_GENERATOR";

	/**
	 * Shared by all orders; its ids, D1, D2 and so on, are used only when no order id is given.
	 */
	private static final AtomicLong NEXT_ID = new AtomicLong(1);

	/** One fill of this order: lots at a price. */
	public static final class Fill {
		private final int lots;
		private final Price price;

		Fill(int lots, Price price) {
			this.lots = lots;
			this.price = price;
		}

		public int getLots() {
			return lots;
		}

		public Price getPrice() {
			return price;
		}
	}

	private final Tradable tradable;
	private final Side side;
	private final boolean marketPriceOrder;
	private final Data data;
	private final Consumer<Order> owner;
	private final List<Fill> fills = new ArrayList<Fill>();

	/**
	 * An order of the given owner; its type decides how it matches (a stop type does not match in
	 * this engine, a type needing no price is a market order).
	 *
	 * @param owner told of every update; null for none
	 */
	public Order(Tradable tradable, Side side, OrderType type, Price price, int lots, String user, String orderId,
			Consumer<Order> owner) {
		this(tradable, side, type, price, lots, user, orderId, false, owner);
	}

	private Order(Tradable tradable, Side side, OrderType type, Price price, int lots, String user, String orderId,
			boolean marketPriceOrder, Consumer<Order> owner) {
		this.tradable = tradable;
		this.side = side;
		this.marketPriceOrder = marketPriceOrder;
		this.owner = owner;
		this.data = new Data(orderId == null ? "D" + NEXT_ID.getAndIncrement() : orderId, user, type, price, lots);
	}

	/**
	 * The market's own volume at a price.
	 */
	public static Order create(Tradable tradable, Price price, int lots, Side side) {
		return new Order(tradable, side, null, price, lots, ORDER_GENERATOR, null, true, null);
	}

	public OrderData getOrderData() {
		return data;
	}

	public Tradable getTradable() {
		return tradable;
	}

	public Side getSide() {
		return side;
	}

	public boolean isMarketPriceOrder() {
		return marketPriceOrder;
	}

	/**
	 * A type that needs no price (an order at market).
	 */
	public boolean isMarketOrder() {
		// A market volume order has a null type, so it is neither a market order nor a stop order.
		OrderType type = data.getOrderType();
		return !marketPriceOrder && type != null && !type.isStop() && type.getNumPricesReqd() == 0;
	}

	/**
	 * A stop order, which this engine does not match.
	 */
	public boolean isStopOrder() {
		OrderType type = data.getOrderType();
		return type != null && type.isStop();
	}

	/**
	 * Lots still to fill: the order's lots less the lots filled.
	 */
	public int getOpenLots() {
		return data.getLots() - data.getFilledLots();
	}

	/**
	 * Records a fill; the order is filled once no lots are open, else part filled.
	 */
	public synchronized void fill(int lots, Price price) {
		// Zero or negative lots do nothing. With 10 lots and 4 filled, 6 are open: a fill of 6
		// makes the order filled, while a fill of 7 throws and changes nothing.
		if (lots <= 0) {
			return;
		}
		if (lots > getOpenLots()) {
			throw new IllegalArgumentException("Fill of " + lots + " lots exceeds the open " + getOpenLots() + ": " + this);
		}
		data.filled(lots);
		fills.add(new Fill(lots, price));
	}

	/**
	 * Applies an amendment: the lots the order holds now become its actual lots, and the asked
	 * lots and price (unless unchanged) replace its own.
	 */
	public synchronized void applyUpdate(OrderUpdate update) {
		OrderAmendment amendment = update.getAmendment();
		// LOTS_UNCHANGED and a null price keep the current values.
		int lots = amendment.getLots() == OrderAmendment.LOTS_UNCHANGED ? data.getLots() : amendment.getLots();
		Price price = amendment.getPrice() == null ? data.getPrice() : amendment.getPrice();
		data.amended(lots, price);
	}

	/**
	 * Rejects what is still open; lots already filled stay filled.
	 */
	public synchronized void reject(String reason) {
		data.finished(OrderData.REJECTED_STATE, reason);
	}

	public synchronized void cancel() {
		// With any lots filled the state becomes balance cancelled, otherwise cancelled; the
		// reason is left as it was.
		data.finished(data.getFilledLots() > 0 ? OrderData.BALANCE_CANCELLED_STATE : OrderData.CANCELLED_STATE, null);
	}

	/**
	 * The fills made since the last update.
	 */
	public synchronized List<Fill> getNewFills() {
		// Returns a copy, so the list the caller holds is not emptied by sendUpdate.
		return new ArrayList<Fill>(fills);
	}

	/**
	 * Tells the owner of the order's state and new fills; the fills then count as reported.
	 */
	public void sendUpdate() {
		if (owner != null) {
			// The owner is called outside the order's lock, and fills are cleared only after it
			// returns.
			owner.accept(this);
		}
		synchronized (this) {
			fills.clear();
		}
	}

	@Override
	public String toString() {
		return "Order " + data.getPATSId();
	}

	/** The order's state; only the order changes it. */
	private static final class Data extends OrderData {
		Data(String id, String aUser, OrderType type, Price aPrice, int aLots) {
			// A new order is working, with its lots as both lots and actual lots, and its id as
			// both order id and exchange order id.
			patsId = id;
			exchangeOrderId = id;
			user = aUser;
			orderType = type;
			price = aPrice;
			lots = aLots;
			actualLots = aLots;
			orderState = WORKING_STATE;
		}

		void filled(int aLots) {
			filledLots += aLots;
			// The order reaches the filled state once filled lots meet the lots, for example 6 + 4
			// of 10; any smaller total is part filled.
			orderState = filledLots >= lots ? FILLED_STATE : PART_FILLED_STATE;
		}

		void amended(int aLots, Price aPrice) {
			// The old lots move to actualLots before the new ones replace them. Cutting an order
			// of 10 with 7 filled down to 6 makes it filled; otherwise the state is kept.
			actualLots = lots;
			lots = aLots;
			price = aPrice;
			if (filledLots >= lots) {
				orderState = FILLED_STATE;
			}
		}

		void finished(int state, String aReason) {
			orderState = state;
			// A null reason keeps any earlier reason, so cancel never clears a rejection reason.
			if (aReason != null) {
				reason = aReason;
			}
		}
	}
}
