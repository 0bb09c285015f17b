/*
 * Callback interface that receives each price change as a PriceChangeEvent.
 */
package com.peltalor.api;

import java.util.EventListener;

public interface PriceChangeListener extends EventListener {

	void priceChange(PriceChangeEvent evt);
}
