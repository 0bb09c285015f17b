/*
 * An order that also exposes its OrderData and lets its queued-amendment holder detach itself.
 * isAmendmentApplicable takes the API amendment type, not this package's OrderAmendment holder.
 */
package com.peltalor.api.common;

import com.peltalor.api.Order;
import com.peltalor.api.OrderData;

/**
 * An order whose amendments and cancels are held by {@link OrderAmendment} until the order can
 * take them; the order tells its "orderInfo" listeners of each update.
 */
public interface ManagedOrder extends Order {

	OrderData getOrderData();

	/**
	 * Drops the holder of the order's queued amendment.
	 */
	void removeAmendment(OrderAmendment amendment);

	/**
	 * True if the amendment still changes something of the order as it stands.
	 */
	boolean isAmendmentApplicable(com.peltalor.api.OrderAmendment amendment);
}
