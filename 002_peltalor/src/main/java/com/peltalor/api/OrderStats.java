/*
 * Names the counters kept per exchange and trader account; the interface itself declares no
 * methods.
 */
package com.peltalor.api;

/**
 * Counts of the order requests sent, per exchange and trader account.
 */
public interface OrderStats {

	enum CounterType {
		PLACE_COUNTER, AMEND_COUNTER, CANCEL_COUNTER, FILL_COUNTER
	}
}
