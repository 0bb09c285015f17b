/*
 * Callbacks telling a listener which side of which ladder model has orders out of view.
 */
package com.peltalor.tools.reflector.model;

/**
 * Hears that a ladder has orders beyond the rows it shows (above or below), on the bid or offer
 * side.
 */
public interface OrderListener {

	void hasOrderAbove(boolean bid, AbstractOrderLadderModel model);

	void hasOrderBelow(boolean bid, AbstractOrderLadderModel model);
}
