// Stand-in for com.pelririo.DdeRemoteClientTransactionEventListener of the shipped Windows DDE library (an RMI listener of client transactions).
package com.pelririo;

public interface DdeRemoteClientTransactionEventListener extends java.rmi.Remote {
    void onAdviseData(DdeClientTransactionEvent event) throws java.rmi.RemoteException;
    void onAsyncComplete(DdeClientTransactionEvent event) throws java.rmi.RemoteException;
    void onDisconnect(DdeClientTransactionEvent event) throws java.rmi.RemoteException;
    void onException(DdeClientTransactionEvent event) throws java.rmi.RemoteException;
}
