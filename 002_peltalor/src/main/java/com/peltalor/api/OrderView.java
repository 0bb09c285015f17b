package com.peltalor.api;

import javax.swing.ListModel;

/**
 * Read-only accessors; nothing here changes the order.
 */
public interface OrderView {
	Price getPrice();
	int getQuantity();
	int getFilledLots();
	int getOpenLots();
	int getDepth();
	ListModel getLevelsModel();
	int getLotsFor(boolean priorityQ);

	/**
	 * The price the view is kept under: its level's price.
	 */
	default Price getKey() {
		return getPrice();
	}

	/**
	 * The orders of the view.
	 */
	default ListModel getOrderList() {
		return getLevelsModel();
	}

}
