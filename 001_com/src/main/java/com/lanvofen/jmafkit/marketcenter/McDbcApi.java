/*
 * Wraps a native market-data library behind a polling thread that hands its output to a listener
 * on the event queue. The constructor registers a file-data handler on the session, loads the
 * native libraries, calls Initialize and starts the thread. run then drains notifications and
 * message batches until terminate sets the stop flag. startBroadcast finds the broadcast address
 * for the socket's local interface, starts the UDP listener when one is found, and requests
 * "wrexgcod.tab" once; the handler writes received file data to a temp file and calls
 * ExgCodesTabUpdated. Two static tables turn known negative status codes into message keys.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.livecharts.applets.DbcApiLibraryLoader;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.TempFolderUtil;

import java.net.Socket;

public final class McDbcApi extends Thread {

    /**
     * Passed to GetMessages on each poll.
     */
    private int clientId;
    /**
     * True only when Initialize returned 0; terminate does nothing while it is false.
     */
    private boolean initialized = false;
    private DbcApiEventsListener listener;
    /**
     * Set by terminate to end the polling loop; run resets it to false once the loop exits.
     */
    private boolean stopping = false;
    private McSession session;

    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * Any Throwable from loading or Initialize is caught and printed, so a failed load leaves
     * initialized false and the thread unstarted. A non-zero Initialize result still starts the
     * thread.
     */
    public McDbcApi(int fid, McSession session) {
        clientId = fid;
        this.session = session;
        session.addCommunicationListener(new CommunicationEventsAdapter() {
            @Override
            public final void onFileDataReceived(int responseID, byte[] data) {
                // The received bytes are written to the temp file before the native side is told
                // through ExgCodesTabUpdated.
                TempFolderUtil.writeToTemp("wrexgcod.tab", data);
                ExgCodesTabUpdated();
            }
        });
        try {
            if (!DbcApiLibraryLoader.loadDbcApiLibraries())
                throw new Exception("Exception loading DbcApi!");
            initialized = Initialize("MQ", 8, 1, 2010, 1) == 0;
            start();
        } catch (Throwable e) {
            System.out.println("Exception loading DbcApi!");
        }
    }

    public final void terminate() {
        if (!initialized)
            return;
        stopping = true;
        StopUDPListener();
        Shutdown();
    }

    /**
     * Each pass first drains all pending notifications, then all message batches, posting each to
     * the event queue. The listener is read only when the posted event runs, so events queued
     * before removeListener are dropped. The thread sleeps 10 ms only after a pass that found
     * nothing.
     */
    public final void run() {
        while (!stopping) {
            boolean sleep = true;
            while (!stopping && HasNotifications()) {
                sleep = false;
                final int notification = GetNextNotification();
                EventPoster.postToEventQueue(new Runnable() {
                    public final void run() {
                        if (listener != null) {
                            listener.onStatus(notification);
                        }
                    }
                });
            }
            while (!stopping && HasMessages()) {
                sleep = false;
                final byte[] messages = GetMessages(clientId);
                EventPoster.postToEventQueue(new Runnable() {
                    public final void run() {
                        if (listener != null) {
                            listener.onData(messages);
                        }
                    }
                });
            }
            if (sleep) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    // ok
                }
            }
        }
        stopping = false;
    }

    /**
     * These native methods bind to the libraries loaded in the constructor; calling one without a
     * successful load throws UnsatisfiedLinkError.
     */
    public final native int Initialize(String p0, int p1, int p2, int p3, int p4);

    public final native void Shutdown();

    public final native boolean HasMessages();

    public final native byte[] GetMessages(int p0);

    public final native boolean HasNotifications();

    public final native int GetNextNotification();

    public final native void ExgCodesTabUpdated();

    public final native int StartUDPListener(String s, StringBuffer sb);

    public final native void StopUDPListener();

    public final native int GetBroadcastAddressForNetworkInterface(String p0, StringBuffer p1);

    /**
     * Kept once found; while it stays null, each startBroadcast call looks it up again.
     */
    private String broadcastAddress;
    /**
     * Keeps the file request to at most one post per instance.
     */
    private boolean requested = false;

    /**
     * Returns the broadcast address for the connection's local interface, or null when the socket
     * is null or unconnected or the native lookup returns non-zero. The UDP listener is started on
     * the local address only when an address was found. The file request is posted on the first
     * call whatever the result.
     */
    public final String startBroadcast(Socket connection) {
        if (broadcastAddress == null) {
            Socket connection1 = connection;
            McDbcApi dbcApi = this;

            StringBuffer buf = new StringBuffer();

            String hostIP = getLocalHostAddress(connection1);
            if (hostIP != null && dbcApi.GetBroadcastAddressForNetworkInterface(hostIP, buf) == 0) {
                broadcastAddress = buf.toString();
            } else {
                broadcastAddress = null;
            }
            String addr1 = getLocalHostAddress(connection);
            StringBuffer bfr = new StringBuffer();
            if (broadcastAddress != null) {
                StartUDPListener(addr1, bfr);
                System.out.println("DbcApi UDPListener started.");
            }
        }
        if (!requested) {
            requested = true;
            EventPoster.postRunnable(new Runnable() {
                public final void run() {
                    // A fresh client-data id tags the file request.
                    int id = McSession.GetAndIncrementClientData();
                    session.requestFileData(id, "wrexgcod.tab");
                }
            });
        }
        return broadcastAddress;
    }

    /**
     * Strips everything up to and including the last '/' of the InetAddress text, so
     * "host/a.b.c.d" and "/a.b.c.d" both become "a.b.c.d". Returns null for a null or unconnected
     * socket.
     */
    private static String getLocalHostAddress(Socket connection1) {
        if (connection1 != null && connection1.isConnected()) {
            String addr = connection1.getLocalAddress().toString();
            if (addr.lastIndexOf('/') >= 0) {
                addr = addr.substring(addr.lastIndexOf('/') + 1);
            }
            return addr;
        } else {
            return null;
        }
    }

    public final native int Subscribe(String symbolName, String mnemonics, int IsPriority, int updateType, int updateFreq, int msgInterval);

    public final native int Unsubscribe(String symbolName, boolean noReset);

    public final native void UnsubscribeAll();

    public final native int DMConnect(String host, String userName, String password, int authentication);

    public final native void DMDisconnect();

    public final native int GetServerAddressFromCM(String cmHost, int cmPort, String userName, String symbolDelimiter, StringBuffer uServerAddress);

    public final native void SetBlockUDPUpdates(boolean setFlag);

    public final native byte[] GetNextMessage();

    public final native void ClearMessageQueue();

    public final native void ClearNotificationQueue();

    public final native void SetBroadcastFailoverParameters(int duration, int comFixedTimeout, int comRetryTimeout, int comRetryDelay, int comRetryCounter);

    public final native void SetBroadcastFailbackParameters(int continousData, int messageDelay, int wainitingTime);

    public final void setListener(DbcApiEventsListener listener) {
        this.listener = listener;
    }

    public final void removeListener() {
        listener = null;
    }

    /**
     * Parallel to errorMessages: the code at index i maps to the key at index i. For example, -11
     * sits at index 2 and gives "err.NotEntitled"; -7 and -100 share one key, as do -5 and -103.
     */
    private static final Integer[] errorCodes = new Integer[]{
            -5, -7, -11, -12, -13, -100, -103};
    private static final String[] errorMessages = new String[]{
            "err.AppVersion", "err.WrongCredentials", "err.NotEntitled", "err.AddressChange",
            "err.EndOfDay", "err.WrongCredentials", "err.AppVersion"};

    public static boolean isErrorCode(int errorCode) {
        return ArrayUtil.containsElement(errorCodes, errorCode);
    }

    /**
     * Returns null for any status not in errorCodes.
     */
    public static String getErrorMessage(int errorStatus) {
        int idx = ArrayUtil.indexOfEqual(errorCodes, errorStatus);
        if (idx != -1) {
            return errorMessages[idx];
        }
        return null;
    }
}
