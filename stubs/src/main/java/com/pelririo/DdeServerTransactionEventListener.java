// Stand-in for com.pelririo.DdeServerTransactionEventListener of the shipped Windows DDE library.
package com.pelririo;

public interface DdeServerTransactionEventListener extends java.util.EventListener {
    void onAdvStart(DdeServerTransactionEvent event) throws DdeServerTransactionRejectedException;
    void onAdvStop(DdeServerTransactionEvent event) throws DdeServerTransactionRejectedException;
    void onAdvReq(DdeServerTransactionEvent event) throws DdeServerTransactionRejectedException;
    void onRequest(DdeServerTransactionEvent event) throws DdeServerTransactionRejectedException;
    void onPoke(DdeServerTransactionEvent event) throws DdeServerTransactionRejectedException;
    void onExecute(DdeServerTransactionEvent event) throws DdeServerTransactionRejectedException;
    void onException(DdeServerTransactionEvent event);
}
