package com.lanvofen.util.beans;

import java.beans.PropertyChangeListener;

/**
 * Something that can fire events.
 */
public interface EventSource {

    /**
     * Add a PropertyChangeListener to a source.
     */
    public void addPropertyListener(String property, PropertyChangeListener listener);

    /**
     * Remove a PropertyChangeListener from a source.
     */
    public void removePropertyListener(String name, PropertyChangeListener listener);
}
