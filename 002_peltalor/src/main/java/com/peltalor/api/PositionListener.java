/*
 * Receives position changes, each carrying the tradable, price, account and time of the change.
 */
package com.peltalor.api;

import java.util.EventListener;

public interface PositionListener extends EventListener {

	void positionChanged(PositionEvent e);
}
