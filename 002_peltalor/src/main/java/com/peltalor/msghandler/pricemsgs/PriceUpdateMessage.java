/*
 * Holds one price update as plain strings, each set on its own with no parsing or checking. Every
 * field starts as null and keeps the last value its setter was given. Getters exist only for the
 * bid, ask, last and previous prices and for total volume.
 */
package com.peltalor.msghandler.pricemsgs;

/**
 * The prices of a tradable: best bid and ask, last trade, day prices, open interest and volume, as text.
 */
public class PriceUpdateMessage extends PriceMessage {
	/**
	 * Each pair such as bidPrice and bidText is independent: setting one never touches the other.
	 */
	private String bidPrice;
	private String bidText;
	private String askPrice;
	private String askText;
	private String lastPrice;
	private String lastText;
	/**
	 * volumeText and totalVolume are separate fields, each with its own setter.
	 */
	private String volumeText;
	private String highPrice;
	private String lowPrice;
	private String openPrice;
	/**
	 * Open interest is kept as text, like the prices.
	 */
	private String openInterest;
	private String settlePrice;
	private String previousPrice;
	private String previousText;
	private String closePrice;
	private String closeText;
	private String totalVolume;

	/**
	 * Returns the last string set, or null if setBidPrice was never called.
	 */
	public String getBidPrice() {
		return bidPrice;
	}

	public void setBidPrice(String bidPrice) {
		this.bidPrice = bidPrice;
	}

	public void setBidText(String bidText) {
		this.bidText = bidText;
	}

	public String getAskPrice() {
		return askPrice;
	}

	public void setAskPrice(String askPrice) {
		this.askPrice = askPrice;
	}

	public void setAskText(String askText) {
		this.askText = askText;
	}

	public String getLastPrice() {
		return lastPrice;
	}

	public void setLastPrice(String lastPrice) {
		this.lastPrice = lastPrice;
	}

	public void setLastText(String lastText) {
		this.lastText = lastText;
	}

	public void setVolumeText(String volumeText) {
		this.volumeText = volumeText;
	}

	public void setHighPrice(String highPrice) {
		this.highPrice = highPrice;
	}

	public void setLowPrice(String lowPrice) {
		this.lowPrice = lowPrice;
	}

	public void setOpenPrice(String openPrice) {
		this.openPrice = openPrice;
	}

	public void setOpenInterest(String openInterest) {
		this.openInterest = openInterest;
	}

	public void setSettlePrice(String settlePrice) {
		this.settlePrice = settlePrice;
	}

	public String getPreviousPrice() {
		return previousPrice;
	}

	public void setPreviousPrice(String previousPrice) {
		this.previousPrice = previousPrice;
	}

	public void setPreviousText(String previousText) {
		this.previousText = previousText;
	}

	public void setClosePrice(String closePrice) {
		this.closePrice = closePrice;
	}

	public void setCloseText(String closeText) {
		this.closeText = closeText;
	}

	public String getTotalVolume() {
		return totalVolume;
	}

	public void setTotalVolume(String totalVolume) {
		this.totalVolume = totalVolume;
	}
}
