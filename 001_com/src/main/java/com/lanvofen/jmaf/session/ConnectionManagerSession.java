package com.lanvofen.jmaf.session;

/**
 * Session facet that can change the connection type and force a reconnect.
 */
public interface ConnectionManagerSession extends SessionFacet
{
    public void forceReconnect();
    /**
    * to be called when if a factor that indicates re-connection will
     * be needed is detected
    */
    public boolean changeConnectionType();
    public ConnectionWatcher getConnectionWatcher();
}
