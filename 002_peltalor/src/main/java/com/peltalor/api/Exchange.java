/*
 * Describes an exchange: its names, code and behaviour set. It gives its commodities, tradables
 * and order types as list models, with lookups by name or id.
 */
package com.peltalor.api;

import javax.swing.ListModel;

public interface Exchange {

	/**
	 * Exchange-specific rules the API follows.
	 */
	enum ExchangeBehaviour {
		CME, LME, FX, TGE, TDEXPLUS, CTP, EUREX
	}

	String getName();

	String getFullDisplayName();

	String getISOCode();

	ExchangeBehaviour getExchangeBehaviour();

	ListModel getCommodities();

	Commodity getCommodity(String name);

	ListModel getTradables();

	ListModel getOrderTypes();

	OrderType getOrderType(int id);

	OrderType getOrderType(String name);

	int getMinimumNumberOfDecimalsForAveragePrice();
}
