package com.lanvofen.jmaf.extintegration;

/**
 * Something that can be updated externally.
 */
public interface ExternallyUpdateable {
    /**
     * Adds specified <code>l</code> as external update listener.
     */
    public void addExternalUpdateListener(ExternalUpdateListener l);

    /**
     * Removes specified external update listener <code>l</code>.
     */
    public void removeExternalUpdateListener(ExternalUpdateListener l);
}
