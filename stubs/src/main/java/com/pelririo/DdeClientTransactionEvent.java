// Stand-in for com.pelririo.DdeClientTransactionEvent of the shipped Windows DDE library: data or status a DDE server sends to a client.
package com.pelririo;

public class DdeClientTransactionEvent extends java.util.EventObject implements java.io.Serializable {
    public DdeClientTransactionEvent(Object source) {
        super(source);
    }
}
