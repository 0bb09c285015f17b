/*
 * Wraps a Fill so that the leg status exposes only its price, which is read from the fill on each
 * call.
 */
package com.peltalor.api.prism;

import com.peltalor.api.Fill;
import com.peltalor.api.Price;

/**
 * A fill of an order on a prism leg.
 */
class PrismFill {

	private final Fill fill;

	PrismFill(Fill fill) {
		this.fill = fill;
	}

	Price getFillPrice() {
		return fill.getPrice();
	}
}
