/*
 * Callback contract for server connection events: connection established, authorized connection
 * established, terminated, permanently terminated with an email, and session expiry.
 */
package com.lanvofen.jmaf.serverstatus;

public interface ServerStatusListener
{
    public void onServerConnectionEstablished();
    public void onAuthorizedServerConnectionEstablished();
    public void onServerConnectionTerminated();
    public void onServerConnectionPermanentlyTerminated(String email);
    public void onSessionExpired();
}
