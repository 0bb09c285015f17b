// Stand-in for com.pelririo.DdeServerConnectionEventAdaptor of the shipped Windows DDE library: empty bodies.
package com.pelririo;

public class DdeServerConnectionEventAdaptor implements DdeServerConnectionEventListener {
    public void onRegister(DdeServerConnectionEvent event) throws DdeServerConnectionRejectedException {}
    public void onUnregister(DdeServerConnectionEvent event) throws DdeServerConnectionRejectedException {}
    public void onConnect(DdeServerConnectionEvent event) throws DdeServerConnectionRejectedException {}
    public void onConnectConfirm(DdeServerConnectionEvent event) {}
    public void onDisconnect(DdeServerConnectionEvent event) {}
    public void onException(DdeServerConnectionEvent event) {}
}
