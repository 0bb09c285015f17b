/*
 * Gives a two-part key's parts through getFirst and getSecond.
 */
package com.peltalor.util.collections;

/**
 * Key of per exchange and trader account counters: the exchange first, the account second.
 * Implemented by collections.Pair.
 */
public interface ExchangeTraderKey<E, T> {

	E getFirst();

	T getSecond();
}
