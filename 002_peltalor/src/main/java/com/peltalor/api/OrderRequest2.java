/*
 * An order specification for one leg of a strategy order. The usual order fields go to the
 * OrderSpecification constructor, while the strategy's lot bounds, trigger date, sender details
 * and parent id are kept here as final values. Several getters are other names for inherited
 * values, and getAlgoOptions flattens the inherited algo values into a single string.
 */
package com.peltalor.api;

import java.util.Date;
import java.util.Iterator;

/**
 * The order on one leg of a strategy order, with the lot bounds, dates and sender details of the
 * strategy order.
 */
public class OrderRequest2 extends OrderSpecification {

	private final int minLots;
	private final int maxLots;
	private final Date triggerDate;
	private final String senderLocation;
	private final String senderId;
	private final String parentOrderId;

	public OrderRequest2(Side side, Tradable tradable, TraderAccount traderAccount, OrderType orderType, Price price,
			int lots, boolean inactive, int openClose, String userReference, int minLots, int maxLots, Date gtd,
			Date triggerDate, String senderLocation, String senderId, String parentOrderId) {
		// The second price is passed to the superclass as null. gtd and userReference are passed
		// in the superclass's own order, which differs from the order of this constructor's
		// parameters.
		super(side, tradable, traderAccount, orderType, price, null, lots, inactive, openClose, gtd, userReference);
		this.minLots = minLots;
		this.maxLots = maxLots;
		this.triggerDate = triggerDate;
		this.senderLocation = senderLocation;
		this.senderId = senderId;
		this.parentOrderId = parentOrderId;
	}

	public Side getBuySell() {
		return getSide();
	}

	public int getMinLots() {
		return minLots;
	}

	public int getMaxLots() {
		return maxLots;
	}

	/**
	 * getLimitPrice and getDisplayPrice both return the first price, and getStopPrice returns the
	 * second one.
	 */
	public Price getLimitPrice() {
		return getPrice();
	}

	public Price getStopPrice() {
		return getPrice2();
	}

	public Price getDisplayPrice() {
		return getPrice();
	}

	/**
	 * The algo values as sent: "tag=value" joined by "|", empty when there are none.
	 */
	public String getAlgoOptions() {
		// Example: values rendering as "A=1" and "B=2" give "A=1|B=2". The separator goes only
		// between items, so one value gives "A=1" and no values give an empty string.
		StringBuilder sb = new StringBuilder();
		for (Iterator<AlgoValue> i = getAlgoValues().iterator(); i.hasNext();) {
			sb.append(i.next().getTagValueString());
			if (i.hasNext()) {
				sb.append('|');
			}
		}
		return sb.toString();
	}

	public Date getTriggerDate() {
		return triggerDate;
	}

	public String getSenderLocation() {
		return senderLocation;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getParentOrderId() {
		return parentOrderId;
	}

	/**
	 * An order on a strategy rather than on a single contract.
	 */
	public boolean isStrategyOrder() {
		// Decided by the runtime class of the tradable alone; a null tradable gives false.
		return getTradable() instanceof Strategy;
	}
}
