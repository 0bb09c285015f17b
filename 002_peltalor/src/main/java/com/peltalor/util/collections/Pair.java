/*
 * Adds only the ExchangeTraderKey interface; getFirst and getSecond come from the tuple Pair
 * superclass.
 */
package com.peltalor.util.collections;

/**
 * The same pair as util.tuple.Pair, usable where an ExchangeTraderKey is expected.
 */
public class Pair<A, B> extends com.peltalor.util.tuple.Pair<A, B> implements ExchangeTraderKey<A, B> {

	public Pair(A first, B second) {
		super(first, second);
	}
}
