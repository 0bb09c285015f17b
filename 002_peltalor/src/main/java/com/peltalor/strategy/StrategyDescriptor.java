/*
 * Immutable record tying a tradable to an integer trading kind and a strategy name. All three
 * values are set once in the constructor, never checked, and only read back through the getters.
 */
package com.peltalor.strategy;

import com.peltalor.api.Tradable;

/**
 * How a tradable is traded as a strategy: by the exchange itself, by the front end, or by prism
 * (one of the {@link com.peltalor.api.ExchangeGateway} kinds), and the strategy's name.
 */
public class StrategyDescriptor {

	private final Tradable tradable;
	private final int kind;
	private final String name;

	public StrategyDescriptor(Tradable tradable, int kind, String name) {
		this.tradable = tradable;
		this.kind = kind;
		this.name = name;
	}

	/** One of the {@link com.peltalor.api.ExchangeGateway} kinds. */
	public int getKind() {
		return kind;
	}

	public Tradable getTradable() {
		return tradable;
	}

	public String getName() {
		return name;
	}
}
