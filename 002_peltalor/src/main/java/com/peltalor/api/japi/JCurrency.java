/*
 * Represents one currency with its rate to the reporting currency, set once at construction.
 * register attaches a listener to the host's shared currency message handler and turns each
 * currency message into an instance added to the session's reference data.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Currency;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasCurrency;
import com.peltalor.stas.StasMessageListener;

/**
 * A currency of the session with its exchange rate to the reporting currency, as the host sends
 * it.
 */
public class JCurrency implements Currency {

	private final String code;
	private final double exchangeRate;

	public JCurrency(String code, double exchangeRate) {
		this.code = code;
		this.exchangeRate = exchangeRate;
	}

	/**
	 * Adds the currencies the host sends on the session's connection to its reference data.
	 */
	public static void register(final JSession session) {
		// The message handler is static and shared, so every session adds its own listener.
		StasCurrency.MESSAGE_HANDLER.addListener(new StasMessageListener<StasCurrency>() {
			@Override
			public void newObject(StasCurrency c, StasConnection connection) {
				// The connection is compared by identity, so currency messages arriving on another
				// session's connection, or on an older connection of this session, are ignored.
				if (connection == session.getStasConnection()) {
					session.getRefDataManager().addCurrency(new JCurrency(c.getName(), c.getExchangeRate()));
				}
			}
		});
	}

	@Override
	public String getCode() {
		return code;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	@Override
	public String toString() {
		return code;
	}
}
