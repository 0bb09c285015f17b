/*
 * Ties an order book to the session it belongs to; the session is fixed when the book is built and
 * is only read back afterwards.
 */
package com.peltalor.api.japi;

import com.peltalor.api.OrderBook;

/**
 * The session's order book as its price feed sees it: the session whose tradables it prices.
 */
public class JOrderBook implements OrderBook {

	private final JSession session;

	public JOrderBook(JSession session) {
		this.session = session;
	}

	public JSession getSession() {
		return session;
	}
}
