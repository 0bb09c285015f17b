// Stand-in for com.pelririo.DdeServerTransactionEventAdaptor of the shipped Windows DDE library: empty bodies.
package com.pelririo;

public class DdeServerTransactionEventAdaptor implements DdeServerTransactionEventListener {
    public void onAdvStart(DdeServerTransactionEvent event) throws DdeServerTransactionRejectedException {}
    public void onAdvStop(DdeServerTransactionEvent event) throws DdeServerTransactionRejectedException {}
    public void onAdvReq(DdeServerTransactionEvent event) throws DdeServerTransactionRejectedException {}
    public void onRequest(DdeServerTransactionEvent event) throws DdeServerTransactionRejectedException {}
    public void onPoke(DdeServerTransactionEvent event) throws DdeServerTransactionRejectedException {}
    public void onExecute(DdeServerTransactionEvent event) throws DdeServerTransactionRejectedException {}
    public void onException(DdeServerTransactionEvent event) {}
}
