/*
 * Describes a commodity of an exchange: its names, its price format, and its tick size and value
 * per tradable type. It also gives its tradables and strategies as list models and takes price
 * change listeners.
 */
package com.peltalor.api;

import javax.swing.ListModel;

public interface Commodity {

	String getName();

	String getCode();

	String getDescription();

	String getFullDisplayName();

	Exchange getExchange();

	PriceFormat getPriceFormat();

	double getTickSize(Tradable.Type type);

	double getTickValue(Tradable.Type type);

	ListModel getTradables();

	ListModel getTradables(Tradable.Type type);

	ListModel getAllTradables();

	ListModel getStrategies(Tradable.Type type);

	void addListener(PriceChangeListener listener);

	void removeListener(PriceChangeListener listener);
}
