/*
 * Caps orders at limit per second by keeping the nanoTime stamps of the latest calls in a bounded
 * queue, synchronized on that queue. isLimitReached and recordOrder both append the current stamp,
 * so each check also counts as an entry.
 */
package com.peltalor.api;

import java.util.LinkedList;
import java.util.Queue;

public class TimedOrderThrottle implements OrderThrottle {
	private final int limit;
	private final Queue<Long> timestamps;
	private static final long ORDER_THROTTLING_PEROID_IN_NANO = 1000000000l;

	public TimedOrderThrottle(int orderThrottleLimit) {
		super();
		this.limit = orderThrottleLimit;
		// The add override keeps the queue at most orderThrottleLimit long by dropping the oldest
		// stamp first.
		timestamps = new LinkedList<Long>() {

			private static final long serialVersionUID = -6707803882461262867L;

			@Override
			public boolean add(Long object) {
				boolean added;
				if (size() < orderThrottleLimit) {
					added = super.add(object);
				} else {
					super.removeFirst();
					added = super.add(object);
				}
				return added;
			}
		};

	}

	@Override
	public boolean isLimitReached() {

		Long timeStampToRecord = System.nanoTime();
		Long poll = null;

		synchronized (timestamps) {
			if (timestamps.size() == limit) {
				poll = timestamps.poll();
			}
			timestamps.add(timeStampToRecord);
		}
		// Returns true when the stamp limit calls back is at most one second old: with limit 3,
		// stamps at 0.1, 0.5 and 0.9 s and a check at 1.0 s, the gap is 0.9 s, so it returns true.
		if (poll != null) {
			@SuppressWarnings("boxing")
			long timePeriodBetweenOrders = (timeStampToRecord - poll);
			if (timePeriodBetweenOrders <= ORDER_THROTTLING_PEROID_IN_NANO)
				return true;
		}

		return false;
	}

	@Override
	public void recordOrder() {
		Long timeStampToRecord = System.nanoTime();
		synchronized (timestamps) {
			if (timestamps.size() == limit) {
				timestamps.poll();
			}
			timestamps.add(timeStampToRecord);
		}

	}

}
