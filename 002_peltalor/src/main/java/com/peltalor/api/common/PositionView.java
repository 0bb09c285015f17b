/*
 * A read view of one price level's orders split by side: total and pending lots per side, order
 * count per side, the orders as a list model, and whether an order is one's own.
 */
package com.peltalor.api.common;

import com.peltalor.api.OrderNode;
import com.peltalor.api.OrderView;

import javax.swing.ListModel;

/**
 * A price level of a position seen per side: the lots of its orders, those pending, and how many
 * orders there are.
 */
public interface PositionView extends OrderView {

	int getBuyTotalLots();

	int getSellTotalLots();

	int getOrderCount(boolean buy);

	int getBuyPendingLots();

	int getSellPendingLots();

	ListModel getOrderList();

	boolean isOwnOrder(OrderNode order);
}
