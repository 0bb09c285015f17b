// Stand-in for com.pelririo.DdeMessagePump of the shipped Windows DDE library (the Win32 message loop of a DDE server): with no Win32 here it ends at once and wakes the thread waiting for the server to start.
package com.pelririo;

public class DdeMessagePump implements Runnable {
    private final Object server;

    public DdeMessagePump(Object server) {
        this.server = server;
    }

    public int getInstanceId() { return 0; }

    public void run() {
        synchronized (server) {
            server.notifyAll();
        }
    }
}
