// Stand-in for com.pelririo.DdeClient of the shipped Windows DDE library (a DDE client conversation over Win32 DDEML): no Win32 here, so every call fails with a DdeException.
package com.pelririo;

public class DdeClient {
    /** Read by the callback: 0 while the callback serves a server, not a client. */
    public static int branchFlag = 0;

    private static DdeException notAvailable() {
        return new DdeException("DDE is not available on this platform", Coroutine.NOT_AVAILABLE);
    }

    public void connect(String service, String topic) throws DdeException { throw notAvailable(); }
    public void execute(String command, int timeout) throws DdeException { throw notAvailable(); }
    public byte[] request(String item, int format, int timeout) throws DdeException { throw notAvailable(); }
    public void poke(String item, byte[] data, int format, int timeout) throws DdeException { throw notAvailable(); }
    public void disconnect() throws DdeException { throw notAvailable(); }
}
