package com.peltalor.api;

/**
 * Rate-limit check for outgoing orders, paired with a call that records each one.
 */
public interface OrderThrottle {
	
	boolean isLimitReached();
	
	void recordOrder();
}
