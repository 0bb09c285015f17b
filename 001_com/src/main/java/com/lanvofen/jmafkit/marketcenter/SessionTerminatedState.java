/*
 * A final McSession.SessionState that does nothing and reports no connection: close has no work,
 * isConnected is always false and getSessionDescription is always null, while toString still reads
 * the session's server address.
 */
package com.lanvofen.jmafkit.marketcenter;

/**
 * Session state after the communication state was closed. Nothing is connected; reconnect and
 * forceReconnect leave it for a new communication state.
 */
final class SessionTerminatedState implements McSession.SessionState {
    private final McSession session;

    public SessionTerminatedState(McSession session) {
        this.session = session;
    }

    public void close() {
    }

    public boolean isConnected() {
        return false;
    }

    public String getSessionDescription() {
        return null;
    }

    @Override
    public String toString() {
        return "SessionTerminated, server " + session.getServerAddress();
    }
}
