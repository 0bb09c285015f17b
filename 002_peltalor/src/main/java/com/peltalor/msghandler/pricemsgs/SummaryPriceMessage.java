/*
 * One bulletin line for a tradable: an int type code, with no interpretation here, and its text.
 */
package com.peltalor.msghandler.pricemsgs;

/**
 * One summary (bulletin) item of a tradable: its type code and text.
 */
public class SummaryPriceMessage extends PriceMessage {
	private int type;
	private String text;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
