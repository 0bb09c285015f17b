/*
 * Read by prism order code for the hot-zone state. Listeners subscribe by property name and are
 * removed without one.
 */
package com.peltalor.api.prism;

import java.beans.PropertyChangeListener;

/**
 * Tells whether the market is in a prism order's hot zone (close to the order, where the legs are
 * recalculated on their hot-zone tick counts) and fires "HZ" when the distance to it changes.
 */
public interface HotzoneSource {

	boolean isHot();

	/** True when the order works without a hot zone. */
	boolean isDisabled();

	void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);
}
