/*
 * Matches orders to ids the host allocates ahead. Callers first try nextOrderId; when it returns
 * null they enqueue, which creates a JOrder under a temporary name and, for the first waiting
 * order, asks the host for a batch of ids. Id messages from this session's connection are appended
 * to the deque. While the queue is enabled, release then pairs the oldest waiting orders with ids
 * and builds, registers and sends each one. Every public method synchronizes on the queue, so
 * releases and enqueues never interleave.
 */
package com.peltalor.api.japi;

import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasOrder;
import com.peltalor.stas.StasPreAllocatedOrderIDs;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The order ids the host allocates ahead, and the orders waiting for one. A new order takes the
 * next id; with none left it is queued under a temporary id ("Temp" and a number) and sent as
 * soon as the host allocates more ids, in the order queued. While the queue is disabled no queued
 * order is released.
 */
public class OrderQueue implements StasMessageListener<StasPreAllocatedOrderIDs> {

	private static final Logger logger = Logger.getLogger(OrderQueue.class);

	private final JSession session;
	private final Deque<String> ids = new ArrayDeque<String>();
	/**
	 * Insertion order is kept, so release always takes the longest-waiting order first.
	 */
	private final Map<JOrder, OrderSpecification> waiting = new LinkedHashMap<JOrder, OrderSpecification>();
	private boolean enabled = true;
	private int tempCounter = 1;
	/** How many ids are asked for at a time. */
	private static final int ID_BATCH = 20;

	public OrderQueue(JSession session) {
		this.session = session;
	}

	/**
	 * The next allocated id, or null when none is left.
	 */
	public synchronized String nextOrderId() {
		return ids.poll();
	}

	/**
	 * An order waiting for an id; it is sent when one arrives. The first order to wait asks the
	 * host for a batch of ids.
	 */
	public synchronized JOrder enqueue(OrderSpecification spec) {
		JOrder order = new JOrder(session, spec, "Temp" + tempCounter++);
		// Only the first waiting order triggers a request; while orders already wait, no further
		// request is sent.
		if (waiting.isEmpty()) {
			session.sendMessage(new StasPreAllocatedOrderIDs(ID_BATCH));
		}
		waiting.put(order, spec);
		return order;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			release();
		}
	}

	/**
	 * Forgets the ids and the waiting orders.
	 */
	public synchronized void reset() {
		ids.clear();
		waiting.clear();
		// Temporary names start again from Temp1 after a reset.
		tempCounter = 1;
	}

	@Override
	public synchronized void newObject(StasPreAllocatedOrderIDs message, StasConnection connection) {
		// Answers on any other connection belong to another session and are ignored.
		if (connection != session.getStasConnection()) {
			return;
		}
		// Ids are stored even while the queue is disabled, so they are ready when setEnabled(true)
		// releases.
		ids.addAll(message.getOrderIds());
		if (enabled) {
			release();
		}
	}

	/**
	 * Sends the waiting orders while ids last.
	 */
	private void release() {
		JOrderManager manager = session.getOrderManager();
		while (!waiting.isEmpty() && !ids.isEmpty()) {
			// Takes the oldest entry and removes it before sending, so a refused order is not
			// tried again on the next release.
			Map.Entry<JOrder, OrderSpecification> next = waiting.entrySet().iterator().next();
			waiting.remove(next.getKey());
			JOrder order = next.getKey();
			String id = ids.poll();
			try {
				StasOrder stasOrder = manager.buildStasOrder(next.getValue(), id);
				// The real id replaces the temporary name in the order's state, and the order is
				// registered under that id before the send.
				order.setQueuedState(new QueuedOrderState(next.getValue(), id), order.getTradable());
				manager.registerOrder(id, order);
				order.setStasOrder(stasOrder);
				manager.sendOrder(order, stasOrder);
			} catch (OrderException e) {
				logger.error("Queued order refused: " + e.getMessage());
				order.markRejected(e.getMessage());
			}
		}
	}
}
