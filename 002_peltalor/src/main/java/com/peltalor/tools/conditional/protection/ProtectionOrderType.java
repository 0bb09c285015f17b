/*
 * Makes the protection order available as an order type on every JExchange that has both a limit
 * and a stop type, and creates a ProtectionOrder for each specification submitted. The protected
 * constructor lets a subtype reuse this class with its own names and id.
 */
package com.peltalor.tools.conditional.protection;

import com.peltalor.api.Exchange;
import com.peltalor.api.japi.JExchange;
import com.peltalor.api.OrderField;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.ProtectionOrderSpecification;
import com.peltalor.tools.conditional.orderManager.ConditionalOrder;
import com.peltalor.tools.conditional.orderManager.ConditionalOrderManager;
import com.peltalor.tools.conditional.orderManager.ConditionalOrderType;
import com.peltalor.tools.conditional.orderManager.ConditionalOrders;

/**
 * An entry order protected by a stop and profit targets once it fills (see ProtectionOrder).
 */
public class ProtectionOrderType extends ConditionalOrderType {

	public static final int PROTECTION = 134;

	public ProtectionOrderType() {
		this("Protected", "PROT", PROTECTION);
	}

	protected ProtectionOrderType(String fullName, String shortName, int id) {
		super(fullName, shortName, id, new OrderField[] { OrderField.PRICE, OrderField.VOLUME }, 0);
	}

	@Override
	public ConditionalOrder createOrder(OrderSpecification orderSpec, ConditionalOrderManager manager) {
		// The spec must be a ProtectionOrderSpecification; the cast fails for any other kind.
		return new ProtectionOrder((ProtectionOrderSpecification) orderSpec, ConditionalOrders.nextId(getShortName()), manager, 0);
	}

	/**
	 * Any exchange with limit and stop orders can carry the legs; such an exchange offers the type.
	 */
	@Override
	public void onExchangeAdded(Exchange exchange) {
		// Unlike the bracket type, no exchange is recorded here; the legs look their types up
		// again when they are placed.
		if (exchange instanceof JExchange && ConditionalOrders.limitType(exchange) != null && ConditionalOrders.stopType(exchange) != null)
			((JExchange) exchange).addOrderType(this);
	}
}
