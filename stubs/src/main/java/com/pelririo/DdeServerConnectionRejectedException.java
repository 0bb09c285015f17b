// Stand-in for com.pelririo.DdeServerConnectionRejectedException of the shipped Windows DDE library.
package com.pelririo;

public class DdeServerConnectionRejectedException extends DdeException {
    public DdeServerConnectionRejectedException() { super("connection rejected"); }
    public DdeServerConnectionRejectedException(String message) { super(message); }
}
