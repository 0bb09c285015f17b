// Stand-in for com.pelririo.DdeClient of the shipped Windows DDE library (the DDE client bean described by DdeClientBeanInfo); only the flag the shared callback reads.
package com.pelririo;

public class DdeClient {
    /** Read by the callback: 0 while the callback serves a server, not a client. */
    public static int branchFlag = 0;
}
