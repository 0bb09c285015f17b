// Stand-in for com.pelririo.DdeServerTransactionRejectedException of the shipped Windows DDE library.
package com.pelririo;

public class DdeServerTransactionRejectedException extends DdeException {
    public DdeServerTransactionRejectedException() { super("transaction rejected"); }
    public DdeServerTransactionRejectedException(String message) { super(message); }
}
