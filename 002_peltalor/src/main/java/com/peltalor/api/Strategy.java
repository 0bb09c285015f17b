/*
 * Tradable built from legs, reached by index or as a list of sub-tradables, with a category test
 * and a marking colour.
 */
package com.peltalor.api;

import java.awt.Color;
import java.util.AbstractList;

/**
 * A tradable made of legs on other tradables.
 */
public interface Strategy extends Tradable {

	enum StrategyCategory {
		VOLATILITY
	}

	StrategyLeg getLeg(int index);

	int getSubObjectCount();

	AbstractList<Tradable> getSubObjects();

	boolean isCategory(StrategyCategory category);

	/**
	 * The colour the strategy's orders are marked with.
	 */
	Color getColor();
}
