/*
 * Common header of every price message: the tradable's exchange, symbol and code, plus a build
 * timestamp. Subclasses add the payload. All fields are plain mutable properties with no checks,
 * so any of them may be null.
 */
package com.peltalor.msghandler.pricemsgs;

import java.util.Date;

/**
 * A price message for the subscribers of a tradable: which tradable it is about and when it was built.
 */
public abstract class PriceMessage {
	private String exchange;
	private String symbol;
	private String code;
	private Date timestamp;

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
