// Stand-in for com.pelririo.DdeServerConnectionEventListener of the shipped Windows DDE library.
package com.pelririo;

public interface DdeServerConnectionEventListener extends java.util.EventListener {
    void onRegister(DdeServerConnectionEvent event) throws DdeServerConnectionRejectedException;
    void onUnregister(DdeServerConnectionEvent event) throws DdeServerConnectionRejectedException;
    void onConnect(DdeServerConnectionEvent event) throws DdeServerConnectionRejectedException;
    void onConnectConfirm(DdeServerConnectionEvent event);
    void onDisconnect(DdeServerConnectionEvent event);
    void onException(DdeServerConnectionEvent event);
}
