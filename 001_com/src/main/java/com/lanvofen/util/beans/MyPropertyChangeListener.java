package com.lanvofen.util.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A class that listens to property changes and notifies its subscribers.
 */
final class MyPropertyChangeListener implements PropertyChangeListener {

    private LiveProperty owner;

    MyPropertyChangeListener(LiveProperty owner) {
        this.owner = owner;
    }

    /**
     * The notification.
     *
     * @param evt PropertyChangeEvent
     */
    public final void propertyChange(PropertyChangeEvent evt) {
        // Each listener receives the owning LiveProperty, not the event; old and new values are
        // not passed on.
        LivePropertyListener listener;
        int size = owner.listeners.count();

        for (int i = 0; i < size; i++) {
            listener = (LivePropertyListener) owner.listeners.get(i);
            listener.onPropertyChanged(owner);
        }
    }
}
