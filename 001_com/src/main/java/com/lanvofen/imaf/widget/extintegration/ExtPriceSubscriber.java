/*
 * Callback side of an external price feed: a subscriber is given its provider, then gets maps of
 * field values for each instrument expiry, with ExtField naming those fields.
 */
package com.lanvofen.imaf.widget.extintegration;

import java.util.Map;

public interface ExtPriceSubscriber {
	void setExtPriceProvider(ExtPriceProvider extPriceProvider);
	void updatePrice(InstrumentExpiry instrumentExpiry, Map fieldValues);

	public enum ExtField {
		LAST("Last"), LASTTRADETIME("Last Trade Time"), VOLUME("Volume"), TRADESIZE("Trade Size"), OPEN("Open"), HIGH("High"), LOW("Low"), BID("Bid"), ASK("Ask"), QUOTETIME("Quote Time");

		ExtField(String displayName) {
			this.displayName = displayName;
		}

		/**
		 * Returns the display label given at construction, e.g. "Last Trade Time" for
		 * LASTTRADETIME rather than the constant's own name.
		 */
		public final String fieldName() { return displayName; }
		private final String displayName;
	}
}
