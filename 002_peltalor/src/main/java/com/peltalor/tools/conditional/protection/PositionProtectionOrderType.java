/*
 * Variant of the protection order for a position already held. It places no entry order and
 * protects the spec's lots at the spec's price as soon as it starts. It then tells the conditional
 * manager which stop guards the account's position in that contract.
 */
package com.peltalor.tools.conditional.protection;

import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Position;
import com.peltalor.api.ProtectionOrderSpecification;
import com.peltalor.tools.conditional.orderManager.ConditionalOrder;
import com.peltalor.tools.conditional.orderManager.ConditionalOrderManager;
import com.peltalor.tools.conditional.orderManager.ConditionalOrders;

/**
 * Protects a position already held: the stop and profit targets are placed at once for the
 * specified lots, taking the specified price as the entry price (side BUY protects a long
 * position).
 */
public class PositionProtectionOrderType extends ProtectionOrderType {

	public static final int POSITION_PROTECTION = 135;

	public PositionProtectionOrderType() {
		super("Position protection", "PPROT", POSITION_PROTECTION);
	}

	@Override
	public ConditionalOrder createOrder(OrderSpecification orderSpec, ConditionalOrderManager manager) {
		// Because of the cast, a plain OrderSpecification fails with a ClassCastException.
		return new PositionProtectionOrder((ProtectionOrderSpecification) orderSpec, ConditionalOrders.nextId(getShortName()), manager);
	}

	static class PositionProtectionOrder extends ProtectionOrder {

		PositionProtectionOrder(ProtectionOrderSpecification spec, String id, ConditionalOrderManager manager) {
			super(spec, id, manager, 0);
		}

		@Override
		public void start() throws OrderException {
			// The state is set to working before any leg is placed. entry stays null, which lets
			// ProtectionOrder complete once exit fills reach the protected lots.
			setState(OrderData.WORKING_STATE);
			protect(spec.getLots(), spec.getPrice());
			Position position = spec.getTraderAccount().getPosition(spec.getTradable());
			// No notification is sent when the account holds no position in the contract.
			if (position != null)
				conditionalManager.notifyPositionProtected(position, stop);
		}
	}
}
