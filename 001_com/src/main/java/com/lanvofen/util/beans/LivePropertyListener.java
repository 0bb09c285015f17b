package com.lanvofen.util.beans;

/**
 *
 * Something that wants to be notified about property changes.
 *
 */
public interface LivePropertyListener {

    /**
     * This method is called when the object we are watching has its property modified.
     *
     * @param property LiveProperty
     */
    public void onPropertyChanged(LiveProperty property);
}
