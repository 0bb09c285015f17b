/*
 * Hands all listener handling to a PropertyChangeSupport whose source is this model; subclasses
 * fire their events through the two protected methods.
 */
package com.peltalor.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base class of models that report property changes. Events with equal non-null old and new
 * values are not fired; events whose old and new values are both null always are.
 */
public class ObservableModel implements PropertyChangeSource {

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		// A listener added under a property name hears only that name and must be removed with the
		// same name; the unnamed remove does not take it off.
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * The event goes out as it was built, with its own source, unlike the three-argument form,
	 * whose events name this model.
	 */
	protected void firePropertyChange(PropertyChangeEvent event) {
		changeSupport.firePropertyChange(event);
	}
}
