/*
 * Carries the best-price picture of one tradable. It holds the best bid and ask as text, the
 * number of orders on each side, and one AtBest entry per order.
 */
package com.peltalor.msghandler.pricemsgs;

import java.util.List;

/**
 * The orders at the best bid and offer of a tradable, with the order counts.
 */
public class AtBestPriceMessage extends PriceMessage {
	/**
	 * Stored as passed, so the caller's list and this message share one list.
	 */
	private List<AtBest> bests;
	/**
	 * Order counts per side, not volumes; each order's volume is in its AtBest.
	 */
	private int bidCount;
	private int askCount;
	private String bidPrice;
	private String askPrice;

	public void setBests(List<AtBest> bests) {
		this.bests = bests;
	}

	public int getBidCount() {
		return bidCount;
	}

	public void setBidCount(int bidCount) {
		this.bidCount = bidCount;
	}

	public int getAskCount() {
		return askCount;
	}

	public void setAskCount(int askCount) {
		this.askCount = askCount;
	}

	public String getBidPrice() {
		return bidPrice;
	}

	public void setBidPrice(String bidPrice) {
		this.bidPrice = bidPrice;
	}

	public String getAskPrice() {
		return askPrice;
	}

	public void setAskPrice(String askPrice) {
		this.askPrice = askPrice;
	}

	/** One order at the best price: its firm, volume and type ('B' bid, 'O' offer). */
	public static class AtBest {
		/**
		 * One order row; plain mutable fields filled through setters, zero or null until set.
		 */
		private String firm;
		private int volume;
		private char type;

		public String getFirm() {
			return firm;
		}

		public void setFirm(String firm) {
			this.firm = firm;
		}

		public int getVolume() {
			return volume;
		}

		public void setVolume(int volume) {
			this.volume = volume;
		}

		public char getType() {
			return type;
		}

		public void setType(char type) {
			this.type = type;
		}
	}
}
