/*
 * Lookup interface over a session's reference data: exchanges and trader accounts come both as
 * Swing list models and by name, tradables by id, and createPrice builds a tradable's price
 * rounded onto its ticks.
 */
package com.peltalor.api;

import javax.swing.ListModel;

/**
 * The reference data of a session: exchanges, tradables, trader accounts, and the factory of
 * prices for them.
 */
public interface PriceSource {

	ListModel getExchanges();

	Exchange getExchange(String name);

	ListModel getTraderAccounts();

	TraderAccount getTraderAccount(String name);

	Tradable getTradable(String id);

	Tradable findTradable(String id);

	Exchange getInstrumentType(int type);

	LoginStateEvent getLogonStatus();

	/**
	 * A price for the tradable built from a value, rounded onto its ticks with the given mode.
	 */
	Price createPrice(Tradable tradable, int volume, double value, boolean implied, int priceType, int origin,
			RoundingMode2 rounding);
}
