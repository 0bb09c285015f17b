/*
 * A bare change signal with no event object; PositionListener is the variant that carries the
 * details.
 */
package com.peltalor.api;

import java.util.EventListener;

/**
 * Told that something in a position changed, without details.
 */
public interface PositionChangeListener extends EventListener {

	void positionChanged();
}
