package com.peltalor.strategy;

import com.peltalor.api.Tradable;

/**
 * How a tradable is traded as a strategy: by the exchange itself, by the front end, or by prism
 * (one of the {@link com.peltalor.api.ExchangeGateway} kinds), and the strategy's name.
 */
public class StrategyDescriptor {

	private final Tradable tradable;
	private final String name;

	public StrategyDescriptor(Tradable tradable, int kind, String name) {
		this.tradable = tradable;
		this.name = name;
	}

	public Tradable getTradable() {
		return tradable;
	}

	public String getName() {
		return name;
	}
}
