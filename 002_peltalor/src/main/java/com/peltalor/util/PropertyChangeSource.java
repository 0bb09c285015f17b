/*
 * Declares the java.beans listener registration calls, one pair for all property changes and one
 * pair for a single named property.
 */
package com.peltalor.util;

import java.beans.PropertyChangeListener;

/**
 * An object that reports changes of its properties to registered listeners.
 */
public interface PropertyChangeSource {

	void addPropertyChangeListener(PropertyChangeListener listener);

	void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
