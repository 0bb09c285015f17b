/*
 * Background Task that adds an OrderRequest to an OrderQueue, or removes it, depending on the add
 * flag fixed at construction. It does nothing when the queue is null.
 */
package com.peltalor.api.common;

import com.peltalor.api.OrderQueue;
import com.peltalor.api.OrderRequest;

public class QueuedOrderTask implements Task {

	private OrderQueue orderManager;
	
	private boolean add;
	
	private OrderRequest order;
	
	public QueuedOrderTask(OrderQueue orderManager, OrderRequest order, boolean add) {
		this.orderManager = orderManager;
		this.order = order;
		this.add = add;
	}
	
	@Override
	public void runInBackground() {
		if (orderManager == null) {
			return;
		}
		if (add) {
			orderManager.add(order);
		} else {
			orderManager.remove(order);
		}
	}

}
