/*
 * Immutable pair of a label and a lot count; both fields are final and set once in the
 * constructor.
 */
package com.peltalor.api.pdd;

import com.peltalor.api.OrderBookEntry;

/**
 * One order in the published order depth: who it belongs to (a short label) and its open lots.
 */
public class DepthEntry implements OrderBookEntry {
	private final String firm;
	private final int volume;

	public DepthEntry(String firm, int volume) {
		this.firm = firm;
		this.volume = volume;
	}

	@Override
	public String getFirm() {
		return firm;
	}

	@Override
	public int getVolume() {
		return volume;
	}
}
