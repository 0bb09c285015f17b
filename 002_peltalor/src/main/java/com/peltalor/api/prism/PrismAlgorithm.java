/*
 * Implemented by the pricing algorithms of a prism order. The view and the legs' price holders are
 * passed into the pricing methods, and updateOrder moves the lead order. The default methods
 * getLeadPrice, getLegPrice and updateLead only forward to computePriceItem, computeLegPriceItem
 * and updateOrder, so an implementer needs to supply just those.
 */
package com.peltalor.api.prism;

import com.peltalor.api.OrderException;
import com.peltalor.api.Price;
import com.peltalor.api.PrismStrategyLeg;
import com.peltalor.api.Side;
import com.peltalor.api.prism.PrismPriceHolder.PriceItem;

/**
 * How a prism order's virtual orders are priced and worked: the price and lots of the lead order
 * from the prices of the legs, the price of each shadow leg, and when to move them.
 */
public interface PrismAlgorithm {

	/** Stops working the orders. */
	void stop();

	/**
	 * The price and lots for the lead order of the view from its legs' prices (indexed by leg
	 * number), or null when a leg has no usable price.
	 */
	PriceItem computePriceItem(PrismVirtualOrder view, PrismPriceHolder[] legPrices);

	/**
	 * The price and volume at which a leg can trade on the given side, or null when it has none.
	 */
	PriceItem computeLegPriceItem(PrismVirtualOrder view, PrismPriceHolder legPrices, Side side, PrismStrategyLeg leg);

	/**
	 * Moves the lead order of the view to its computed price and lots.
	 * @return true when the lead order was changed
	 */
	boolean updateOrder(PrismVirtualOrder view) throws OrderException;

	/** Whether the legs' prices now give the lead order another price. */
	boolean hasLeadPriceChanged(PrismPriceHolder[] legPrices, OrderState leadOrder);

	/** Whether a shadow leg at shadowPrice is to be moved to price, ticks being the leg's recalculation ticks. */
	boolean checkTrigger(Price price, Price shadowPrice, int ticks);

	/** A shadow leg's order was filled at the price. */
	void onFill(Price fillPrice);

	/**
	 * Returns exactly what computePriceItem returns, including null. Overriding it changes only
	 * the callers that use this name.
	 */
	default PriceItem getLeadPrice(PrismVirtualOrder view, PrismPriceHolder[] legPrices) {
		return computePriceItem(view, legPrices);
	}

	/**
	 * Passes the arguments unchanged to computeLegPriceItem.
	 */
	default PriceItem getLegPrice(PrismVirtualOrder view, PrismPriceHolder legPrices, Side side, PrismStrategyLeg leg) {
		return computeLegPriceItem(view, legPrices, side, leg);
	}

	/**
	 * Forwards to updateOrder; an OrderException passes through to the caller.
	 */
	default boolean updateLead(PrismVirtualOrder view) throws OrderException {
		return updateOrder(view);
	}
}
