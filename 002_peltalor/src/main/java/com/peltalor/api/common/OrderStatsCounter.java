/*
 * Keeps running integer counters per exchange and trader key and per CounterType, and publishes
 * each update as a property change named by the key's string form. updateCounter is synchronized
 * and replaces a key's inner map with a new copy instead of editing it. Because of that copy,
 * listeners receive distinct old and new maps.
 */
package com.peltalor.api.common;

import com.peltalor.api.Exchange;
import com.peltalor.api.OrderStats;
import com.peltalor.api.TraderAccount;
import com.peltalor.util.ObservableModel;
import com.peltalor.util.collections.ExchangeTraderKey;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class OrderStatsCounter extends ObservableModel implements
		OrderStats {

	public static final String COPYRIGHT = "Copyright (c) Example Vendor 2000-2005";

	private static Logger logger = Logger.getLogger(OrderStatsCounter.class);
	
	/**
	 * One inner map of counter totals per key; inner maps are replaced on every update, never
	 * modified.
	 */
	private HashMap<ExchangeTraderKey<Exchange, TraderAccount>, HashMap<CounterType, Integer>> counters = 
		new HashMap<ExchangeTraderKey<Exchange, TraderAccount>, HashMap<CounterType, Integer>>();

	public synchronized void updateCounter(ExchangeTraderKey<Exchange, TraderAccount> key, CounterType counter, Integer value) {
		
		logger.debug("An update was received for " + key + ", on counter " + counter + " adding " + value);
		
		// Take the current copy
		if (counters.containsKey(key)) {
			// Rebuilds the map, adding value to the matching counter or starting it at value.
			// Example: {A=3} plus (A,2) gives {A=5}, while {A=3} plus (B,4) gives {A=3,B=4}.
			HashMap<CounterType, Integer> oldCounter = counters.remove(key);
			HashMap<CounterType, Integer> newCounter = new HashMap<CounterType, Integer>();
			if (!oldCounter.containsKey(counter)) {
				newCounter.put(counter, value);
			}
			for (CounterType c : oldCounter.keySet()) {
				Integer v = oldCounter.get(c);
				if (c.equals(counter)) {
					v = v + value;
				}
				newCounter.put(c, v);
			}
			counters.put(key, newCounter);
			firePropertyChange(key.toString(), oldCounter, newCounter);
		} else {
			HashMap<CounterType, Integer> newCounter = new HashMap<CounterType, Integer>();
			newCounter.put(counter, value);
			counters.put(key, newCounter);
			// The first update for a key fires with a null old value.
			firePropertyChange(key.toString(), null, newCounter);
		}

	}

}
