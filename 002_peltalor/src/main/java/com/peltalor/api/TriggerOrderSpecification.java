/*
 * Order specification that adds a trigger price and condition, both kept as strings, and passes a
 * sender location id to the inherited setter.
 */
package com.peltalor.api;

import java.util.Date;

/**
 * An order that the host sends when its trigger condition on the trigger price is met.
 */
public class TriggerOrderSpecification extends OrderSpecification {

	private final String triggerPrice;
	private final String triggerCondition;

	public TriggerOrderSpecification(Side side, Tradable tradable, TraderAccount traderAccount, OrderType orderType,
			Price price, Price price2, int lots, boolean inactive, int openClose, Date gtd, String senderLocationID,
			String triggerPrice, String triggerCondition) {
		// Passes null as the last argument, where ProtectionOrderSpecification passes its
		// userReference.
		super(side, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose, gtd, null);
		// Set after super returns, since Java allows no instance method call before the superclass
		// constructor.
		setSenderLocationID(senderLocationID);
		this.triggerPrice = triggerPrice;
		this.triggerCondition = triggerCondition;
	}

	public String getTriggerPrice() {
		return triggerPrice;
	}

	public String getTriggerCondition() {
		return triggerCondition;
	}
}
