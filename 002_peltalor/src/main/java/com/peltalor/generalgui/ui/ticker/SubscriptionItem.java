package com.peltalor.generalgui.ui.ticker;

import com.peltalor.generalgui.ui.ticker.model.TickerModel;
import com.peltalor.util.Disposable;

/**
 * Something the ticker is subscribed to (e.g. all tradables of a commodity) that adds rows to a
 * ticker model.
 */
public interface SubscriptionItem extends Disposable {

	/**
	 * Takes the subscription out of the model and stops it.
	 */
	void removeFrom(TickerModel model);
}
