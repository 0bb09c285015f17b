package com.lanvofen.livecharts;

/**
 * Listens for the applet start.
 */
public interface MonsoonAppletListener {
    /**
     * Called when the applet has started.
     */
    public void appletStarted();
}
