/*
 * Throttle that never blocks: isLimitReached is always false and recordOrder does nothing.
 */
package com.peltalor.api;

public class NoOrderThrottle implements OrderThrottle {

	@Override
	public boolean isLimitReached() {
		return false;
	}

	@Override
	public void recordOrder() {
	}

}
