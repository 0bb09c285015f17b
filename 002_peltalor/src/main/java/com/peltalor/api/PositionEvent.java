/*
 * An immutable event whose source is the tradable itself, so getTradable casts getSource back.
 */
package com.peltalor.api;

import java.util.EventObject;

/**
 * A change of the position of a trader account in a tradable, at a price and time.
 */
public class PositionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Price price;
	private final TraderAccount traderAccount;
	private final long time;

	public PositionEvent(Tradable tradable, Price price, TraderAccount traderAccount, long time) {
		// EventObject rejects a null source with IllegalArgumentException, so a tradable is
		// required. The price and account are stored as given, null included.
		super(tradable);
		this.price = price;
		this.traderAccount = traderAccount;
		this.time = time;
	}

	public Tradable getTradable() {
		return (Tradable) getSource();
	}

	public Price getPrice() {
		return price;
	}

	public TraderAccount getTraderAccount() {
		return traderAccount;
	}

	public long getTime() {
		return time;
	}
}
