/*
 * Callback interface whose implementations receive each newly created strategy, one call per
 * strategy.
 */
package com.peltalor.strategy;

import com.peltalor.api.Strategy;

/**
 * Told of each strategy tradable the gateway creates.
 */
public interface StrategyListener {

	void strategyCreated(Strategy strategy);
}
