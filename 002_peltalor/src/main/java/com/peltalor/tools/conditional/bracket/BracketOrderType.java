/*
 * Offers a one-cancels-other bracket as an order type and runs each bracket as two exchange orders
 * on the bracket's side. onExchangeAdded records each exchange that has both a limit and a stop
 * type, and start refuses any other exchange. start sorts the two prices, places the limit leg and
 * then the stop leg, and watches the fills of both. Every fill counts toward the bracket's lots: a
 * complete fill cancels the other leg, and a partial one shrinks it to what is still unfilled. An
 * amendment resizes both legs the same way.
 */
package com.peltalor.tools.conditional.bracket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.peltalor.api.Exchange;
import com.peltalor.api.japi.JExchange;
import com.peltalor.api.Fill;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderField;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.tools.conditional.orderManager.ConditionalOrder;
import com.peltalor.tools.conditional.orderManager.ConditionalOrderManager;
import com.peltalor.tools.conditional.orderManager.ConditionalOrderType;
import com.peltalor.tools.conditional.orderManager.ConditionalOrders;
import com.peltalor.tools.conditional.orderManager.LeggedConditionalOrder;

/**
 * A bracket: two orders on the same side, one at each of the two prices, one cancels the other.
 * The price on the favourable side of the market becomes a limit order and the other a stop order
 * (for a sell: the higher price the limit; for a buy: the lower). Fills of one leg take the same
 * lots off the other.
 */
public class BracketOrderType extends ConditionalOrderType {

	/**
	 * Exchanges found to carry both leg types. start checks membership, so a bracket on an
	 * exchange never passed to onExchangeAdded is refused. Exchanges that are not JExchange are
	 * recorded too, though only JExchange ones are offered the type.
	 */
	private final Set<Exchange> exchanges = Collections.synchronizedSet(new HashSet<Exchange>());

	public BracketOrderType() {
		super("Bracket", "BRKT", BRACKET, new OrderField[] { OrderField.PRICE, OrderField.PRICE2, OrderField.VOLUME }, 0);
	}

	@Override
	public ConditionalOrder createOrder(OrderSpecification orderSpec, ConditionalOrderManager manager) {
		// Ids share one counter with the other conditional types, so BRKT-4 may follow PROT-3.
		return new BracketOrder(orderSpec, ConditionalOrders.nextId(getShortName()), manager);
	}

	/**
	 * Brackets are offered on exchanges with both limit and stop orders.
	 */
	@Override
	public void onExchangeAdded(Exchange exchange) {
		if (ConditionalOrders.limitType(exchange) != null && ConditionalOrders.stopType(exchange) != null) {
			exchanges.add(exchange);
			if (exchange instanceof JExchange)
				((JExchange) exchange).addOrderType(this);
		}
	}

	class BracketOrder extends LeggedConditionalOrder implements ConditionalOrders.FillListener {

		private Order limitLeg;
		private Order stopLeg;
		/**
		 * Lots filled across both legs together; the bracket is done when this reaches the spec's
		 * lots.
		 */
		private int filled;

		BracketOrder(OrderSpecification spec, String id, ConditionalOrderManager manager) {
			super(spec, id, manager, 0);
		}

		@Override
		public void start() throws OrderException {
			Price p1 = spec.getPrice(), p2 = spec.getPrice2();
			if (p1 == null || p2 == null)
				throw new OrderException("A bracket needs two prices");
			// Equal prices leave firstHigher false, so both legs get the same price. Example: a
			// sell with prices 100 and 105 puts the limit at 105 and the stop at 100, while a buy
			// puts the limit at 100 and the stop at 105.
			boolean firstHigher = p1.compareTo(p2) > 0;
			Price high = firstHigher ? p1 : p2, low = firstHigher ? p2 : p1;
			Price limitPrice = spec.getSide() == Side.SELL ? high : low;
			Price stopPrice = spec.getSide() == Side.SELL ? low : high;
			Exchange exchange = spec.getTradable().getExchange();
			if (!exchanges.contains(exchange))
				throw new OrderException("Bracket orders are not supported on " + exchange);
			// The limit leg is placed before the stop leg, and the state turns working only after
			// both have been sent.
			limitLeg = place(ConditionalOrders.limitType(exchange), limitPrice);
			stopLeg = place(ConditionalOrders.stopType(exchange), stopPrice);
			setState(OrderData.WORKING_STATE);
		}

		private Order place(OrderType type, Price price) throws OrderException {
			if (type == null)
				throw new OrderException("The exchange has no order type for a bracket leg");
			// Each leg is a plain order for the bracket's full lots, with the bracket's side,
			// account, open/close and reference; only the type and the price differ.
			Order o = orderManager.placeOrder(new OrderSpecification(spec.getSide(), spec.getTradable(), spec.getTraderAccount(), type,
					price, null, spec.getLots(), false, spec.getOpenClose(), null, spec.getReference()));
			// Registered as a child and watched, so its fills reach filled().
			addChildOrder(o);
			ConditionalOrders.watchFills(o, this);
			return o;
		}

		public void filled(Order order, Fill fill) {
			filled += fill.getLots();
			// A fill from the stop leg makes the limit leg the other one, and a fill from the
			// limit leg makes it the stop leg.
			Order other = order == limitLeg ? stopLeg : limitLeg;
			try {
				// Example with 10 lots: the limit leg fills 3, so filled becomes 3 and the stop
				// leg is amended to its own filled lots (0) plus 10 minus 3, which is 7. When
				// filled reaches 10, the stop leg is cancelled if it is still working and the
				// bracket becomes filled.
				if (filled >= spec.getLots()) {
					if (other != null && !other.getStrategy().isCompleted())
						orderManager.cancelOrder(other);
					setState(OrderData.FILLED_STATE);
				} else if (other != null && !other.getStrategy().isCompleted()) {
					orderManager.amendOrder(other, new OrderAmendment(other.getStrategy().getFilledLots() + spec.getLots() - filled));
				}
			} catch (OrderException e) {
				// FillListener.filled declares no OrderException, so a failed cancel or amend
				// cannot propagate and instead marks the whole bracket rejected.
				setState(OrderData.REJECTED_STATE);
			}
		}

		/**
		 * A new lot count applies to both legs.
		 */
		@Override
		public void amend(OrderAmendment orderAmend) throws OrderException {
			// LOTS_UNCHANGED leaves the bracket's lots as they are, but the working legs are still
			// resized from the spec's lots and filled.
			if (orderAmend.getLots() != OrderAmendment.LOTS_UNCHANGED)
				spec.setLots(orderAmend.getLots());
			// Example: 10 lots with 4 filled, amended to 8, gives each working leg its own filled
			// lots plus 4.
			for (Order o : getLegs())
				if (!o.getStrategy().isCompleted())
					orderManager.amendOrder(o, new OrderAmendment(o.getStrategy().getFilledLots() + spec.getLots() - filled));
			recordAmendment(orderAmend);
		}

		@Override
		public void cancel() throws OrderException {
			cancelOpenLegs();
			setState(OrderData.CANCELLED_STATE);
		}

		@Override
		public String getDescription() {
			// The prices appear in the order they were entered, not sorted into limit and stop.
			return "Bracket " + spec.getSide() + " " + spec.getLots() + " between " + spec.getPrice().getDisplayString() + " and "
					+ spec.getPrice2().getDisplayString();
		}

		@Override
		protected List<Order> getLegs() {
			// Only legs already placed are listed, limit first, so before start the list is empty.
			List<Order> legs = new ArrayList<Order>();
			if (limitLeg != null)
				legs.add(limitLeg);
			if (stopLeg != null)
				legs.add(stopLeg);
			return legs;
		}
	}
}
