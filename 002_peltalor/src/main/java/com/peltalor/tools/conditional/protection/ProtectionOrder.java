/*
 * Runs a protected entry. start sends a limit entry order, and each entry fill passed to filled()
 * goes through protect, which places or grows the stop leg and releases the profit targets. Exit
 * fills go through filled() to shrink the stop and, once all protected lots are closed and the
 * entry is done, to cancel whatever is left. protectedLots, closedLots and targetLots are the
 * counters these steps share. Every leg is watched, so all fills come back to filled().
 */
package com.peltalor.tools.conditional.protection;

import java.util.ArrayList;
import java.util.List;

import com.peltalor.api.Exchange;
import com.peltalor.api.Fill;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.ProtectionOrderSpecification;
import com.peltalor.api.Side;
import com.peltalor.tools.conditional.orderManager.LeggedConditionalOrder;
import com.peltalor.tools.conditional.orderManager.ConditionalOrderManager;
import com.peltalor.tools.conditional.orderManager.ConditionalOrders;

/**
 * An entry order protected once it fills: for the lots filled, a stop order on the other side
 * stopDistance ticks away from the fill price (the loss leg), and limit orders on the other side
 * at the profit targets ({ticks from the fill, lots}) as far as the filled lots cover them. When
 * a target fills the stop is reduced; when everything filled has been closed and the entry is done
 * the order is complete and what is left is cancelled.
 */
public class ProtectionOrder extends LeggedConditionalOrder implements ConditionalOrders.FillListener {

	protected final ProtectionOrderSpecification protection;
	protected Order entry;
	protected Order stop;
	/**
	 * Every stop ever placed, in order, so fills of an earlier stop that has traded are still
	 * recognised as stop fills.
	 */
	private final List<Order> stops = new ArrayList<Order>();
	protected final List<Order> targets = new ArrayList<Order>();
	/**
	 * Targets not yet placed, as {ticks, lots}, in first, second, third order; each is removed
	 * when it is placed.
	 */
	private final List<int[]> pendingTargets = new ArrayList<int[]>();
	/**
	 * Lots filled on the entry, or, for a position protection, the lots given at start.
	 */
	protected int protectedLots;
	/**
	 * Lots filled on any exit leg, stop or target.
	 */
	protected int closedLots;
	/**
	 * Lots of the targets placed so far.
	 */
	private int targetLots;

	public ProtectionOrder(ProtectionOrderSpecification spec, String id, ConditionalOrderManager manager, int amendability) {
		super(spec, id, manager, amendability);
		this.protection = spec;
		// Targets with fewer than two values or with no lots are dropped.
		for (int[] t : new int[][] { spec.getFirstLeg(), spec.getSecondLeg(), spec.getThirdLeg() })
			if (t != null && t.length > 1 && t[1] > 0)
				pendingTargets.add(t);
	}

	/**
	 * Sends the entry order (a limit order at the specified price) and waits for its fills.
	 */
	@Override
	public void start() throws OrderException {
		Exchange exchange = spec.getTradable().getExchange();
		OrderType limit = ConditionalOrders.limitType(exchange);
		if (limit == null)
			throw new OrderException("No limit order type for " + exchange);
		// The entry is a limit order for the full lots at the spec's price.
		OrderSpecification entrySpec = new OrderSpecification(spec.getSide(), spec.getTradable(), spec.getTraderAccount(), limit,
				spec.getPrice(), null, spec.getLots(), false, spec.getOpenClose(), null, spec.getReference());
		entry = orderManager.placeOrder(entrySpec);
		addChildOrder(entry);
		ConditionalOrders.watchFills(entry, this);
		setState(OrderData.WORKING_STATE);
	}

	/**
	 * Protects lots filled at the price: places or enlarges the stop leg and places the profit
	 * targets the filled lots now cover. A stop that has already traded is followed by a new one.
	 */
	protected void protect(int lots, Price fillPrice) throws OrderException {
		protectedLots += lots;
		Side exitSide = spec.getSide().opposite();
		// For a buy, away is -1, so the stop goes below the fill and the targets above; a sell
		// mirrors this. Example: a buy fill at price P with stop distance 8 places the stop at P
		// offset by -8.
		int away = spec.getSide() == Side.BUY ? -1 : 1;
		int open = protectedLots - closedLots;
		// A new stop is placed when none exists or the last one has completed, and it is sized to
		// all the lots still open, not just this fill.
		if (stop == null || stop.getStrategy().isCompleted()) {
			OrderType stopType = ConditionalOrders.stopType(spec.getTradable().getExchange());
			if (stopType == null)
				throw new OrderException("No stop order type for " + spec.getTradable().getExchange());
			Price stopPrice = fillPrice.offset(away * protection.getStopDistance());
			stop = orderManager.placeOrder(new OrderSpecification(exitSide, spec.getTradable(), spec.getTraderAccount(), stopType,
					stopPrice, null, open, false, spec.getOpenClose(), null, spec.getReference()));
			stops.add(stop);
			addChildOrder(stop);
			ConditionalOrders.watchFills(stop, this);
			conditionalManager.notifyOrderProtected(this, stop);
		} else {
			resizeStop(open);
		}
		// Targets are released in order while their cumulative lots fit within protectedLots, each
		// priced from this fill rather than the first. Example: with targets {5,2} and {10,3}, a
		// fill of 2 places the first; a later fill of 3 at another price brings the total to 5
		// lots and places the second, 10 away from that later price.
		while (!pendingTargets.isEmpty() && targetLots + pendingTargets.get(0)[1] <= protectedLots) {
			int[] t = pendingTargets.remove(0);
			targetLots += t[1];
			Order target = orderManager.placeOrder(new OrderSpecification(exitSide, spec.getTradable(), spec.getTraderAccount(),
					ConditionalOrders.limitType(spec.getTradable().getExchange()), fillPrice.offset(-away * t[0]), null, t[1], false,
					spec.getOpenClose(), null, spec.getReference()));
			addChildOrder(target);
			ConditionalOrders.watchFills(target, this);
			targets.add(target);
		}
	}

	private void resizeStop(int lots) throws OrderException {
		if (stop == null || stop.getStrategy().isCompleted())
			return;
		// Zero or negative open lots cancel the stop, and an unchanged working size sends no
		// amendment. The amendment's count is the stop's filled lots plus the open lots, so 1
		// filled and 4 open gives 5.
		if (lots <= 0)
			orderManager.cancelOrder(stop);
		else if (lots != stop.getStrategy().getWorkingLots())
			orderManager.amendOrder(stop, new OrderAmendment(stop.getStrategy().getFilledLots() + lots));
	}

	public void filled(Order order, Fill fill) {
		try {
			// A fill of the entry adds protection; a fill of any other leg is an exit.
			if (order == entry) {
				protect(fill.getLots(), fill.getPrice());
			} else {
				closedLots += fill.getLots();
				// A stop fill already shrinks the stop itself, so only target fills resize it.
				if (!stops.contains(order))
					resizeStop(protectedLots - closedLots);
				// The order completes only when exits cover every protected lot and the entry can
				// bring no more, meaning it is absent, completed or fully filled.
				if (closedLots >= protectedLots && (entry == null || entry.getStrategy().isCompleted()
						|| entry.getStrategy().getFilledLots() >= entry.getStrategy().getLots()))
					finish(OrderData.FILLED_STATE);
			}
		} catch (OrderException e) {
			// FillListener.filled cannot throw OrderException, so any failure here marks the order
			// rejected.
			setState(OrderData.REJECTED_STATE);
		}
	}

	private void finish(int state) throws OrderException {
		// Remaining targets and stops are cancelled before the final state is set.
		cancelOpenLegs();
		setState(state);
	}

	/**
	 * Only the entry's price and lots can change, and only before it has filled.
	 */
	@Override
	public void amend(OrderAmendment orderAmend) throws OrderException {
		// For a position protection, entry is null, so such an order can never be amended.
		// Otherwise the amendment goes to the entry unchanged.
		if (entry == null || protectedLots > 0 || entry.getStrategy().isCompleted())
			throw new OrderException("The protected order can no longer be amended");
		orderManager.amendOrder(entry, orderAmend);
		recordAmendment(orderAmend);
	}

	@Override
	public void cancel() throws OrderException {
		finish(OrderData.CANCELLED_STATE);
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder("Protection: stop ").append(protection.getStopDistance()).append(" ticks");
		// Unlike the constructor, this lists targets with zero lots too.
		for (int[] t : new int[][] { protection.getFirstLeg(), protection.getSecondLeg(), protection.getThirdLeg() })
			if (t != null && t.length > 1)
				sb.append(", target ").append(t[0]).append(" ticks x ").append(t[1]);
		return sb.toString();
	}

	@Override
	protected List<Order> getLegs() {
		// The entry comes first, then stops and targets in the order they were placed;
		// getSequences keeps this order.
		List<Order> legs = new ArrayList<Order>();
		if (entry != null)
			legs.add(entry);
		legs.addAll(stops);
		legs.addAll(targets);
		return legs;
	}
}
