package com.lanvofen.jmaf.baml.equity;

import com.lanvofen.jmaf.baml.BamlBaseSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;

/**
 * Every call takes an OpinionInfoListener and returns an int. Amend calls take
 * BamlAmendEquityOrder, which is also a BamlEquityOrder, so its new terms come from the inherited
 * fields.
 */
public interface BamlEquitySession extends BamlBaseSession
{
	/**
	 * Place the given order.
	 * @param order the order to place.
	 */
	public int placeOrder(BamlEquityOrder order, OpinionInfoListener listener);

	/**
	 * Confirm the given order is valid.
	 * @param order the order to validate.
	 */
	public int validateOrder(BamlEquityOrder order, OpinionInfoListener listener);
	/**
	 * Cancel the order with the given order index.
	 * @param orderIndex the order index of the order to cancel.
	 */
	public int cancelOrder(int orderIndex, OpinionInfoListener listener);

	/**
	 * Amend the given order.
	 * @param order the order to amend.
	 */
	public int amendOrder(BamlAmendEquityOrder order, OpinionInfoListener listener);

	/**
	 * Validate the given amend order.
	 * @param order the order to amend.
	 */
	public int validateAmendOrder(BamlAmendEquityOrder order, OpinionInfoListener listener);
}
