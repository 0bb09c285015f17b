/*
 * Contract for starting and stopping price subscriptions per instrument expiry, and for listing
 * instruments.
 */
package com.lanvofen.imaf.widget.extintegration;

import java.util.Map;

public interface ExtPriceProvider {
	void subscribePrice(InstrumentExpiry symbol);
	void unsubscribePrice(InstrumentExpiry symbol);
	Map getInstruments();
}
