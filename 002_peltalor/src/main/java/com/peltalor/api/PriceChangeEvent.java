/*
 * An immutable event about a tradable's prices. The tradable is the EventObject source, and a long
 * bit mask says which price items changed.
 */
package com.peltalor.api;

import java.util.EventObject;

/**
 * A change of a tradable's prices. The flags say which price items changed (one bit per item
 * kind; bit 0x2000 marks a change of the summary prices).
 */
public class PriceChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Price price;
	private final int quantity;
	private final int volume;
	/**
	 * Test a kind by masking. Example: with flags 0x2001, (flags & 0x2000) != 0 holds, so the
	 * summary prices changed, and the low bit marks another item kind.
	 */
	private final long flags;

	public PriceChangeEvent(Tradable tradable, Price price, int quantity, int volume, long flags) {
		// A null tradable makes EventObject throw IllegalArgumentException. The price is stored as
		// given and is null when no trade is carried.
		super(tradable);
		this.price = price;
		this.quantity = quantity;
		this.volume = volume;
		this.flags = flags;
	}

	public Tradable getTradable() {
		return (Tradable) getSource();
	}

	/**
	 * The traded price, or null when the change carries no trade.
	 */
	public Price getPrice() {
		return price;
	}

	/**
	 * The quantity traded at {@link #getPrice()}.
	 */
	public int getQuantity() {
		return quantity;
	}

	/**
	 * The total traded volume after the change.
	 */
	public int getVolume() {
		return volume;
	}

	public long getFlags() {
		return flags;
	}
}
