/*
 * Order-book depth of a tradable as two lists of price levels. Both lists are stored as given.
 */
package com.peltalor.msghandler.pricemsgs;

import java.util.List;

/**
 * The depth of a tradable, best level first on each side.
 */
public class VariableDepthMessage extends PriceMessage {
	private List<PriceStruct> bids;
	private List<PriceStruct> asks;

	public List<PriceStruct> getBids() {
		return bids;
	}

	public void setBids(List<PriceStruct> bids) {
		this.bids = bids;
	}

	public List<PriceStruct> getAsks() {
		return asks;
	}

	public void setAsks(List<PriceStruct> asks) {
		this.asks = asks;
	}

	/** One depth level: its price text and volume. */
	public static class PriceStruct {
		public String price;
		public int vol;

		@Override
		public String toString() {
			return vol + "@" + price;
		}
	}
}
