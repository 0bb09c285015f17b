/*
 * Windows DDE server wrapper that holds service names, topic/item pairs, and at most one
 * connection listener and one transaction listener. start checks that the service and both
 * listeners are set, then runs a DdeMessagePump on its own thread and waits on this object until
 * the pump notifies it. After that it turns a nonzero lastError into a DdeException. Native work
 * goes through Coroutine and DdeUtil. String handles are tied to the pump's instance id, so topic
 * handles can only be built or freed while a pump exists. postAdvise and stop talk to the pump by
 * posting messages to the thread id in tid. Debug output is controlled by one static flag shared
 * by all instances.
 */
package com.pelririo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.TooManyListenersException;

public class DdeServer {

    /**
     * tid is the thread id that every posted message targets. startServer resets it to 0 before
     * the pump starts.
     */
    protected int tid;
    protected int filter;
    protected String service[];
    /**
     * Read once the pump wakes the starting thread: any nonzero value makes start throw.
     */
    protected int lastError;
    /**
     * Set to 1004 in the constructor and passed with each string-handle creation and lookup.
     */
    private int codePage;

    private Thread pumpThread;
    private DdeMessagePump messagePump;
    private DdeServerConnectionEventListener connectionListener;
    private DdeServerTransactionEventListener transactionListener;

    private String topics[][];
    /**
     * Packed 4-byte handle slots, two per topic entry, followed by one zero slot.
     */
    byte supportedTopicsHSZ[];
    ExternalObject supportedTopicsPtr;
    /**
     * When true, the next createSupportedTopicsBytes rebuilds the packed array.
     */
    boolean topicsChanged;

    public static boolean IFR = false;
    static boolean debugoutput = false;

    static {
        try {
            
            // System.getProperty returns null when the property is absent. The resulting
            // NullPointerException is swallowed below, so IFR stays false.
            IFR = (System.getProperty(decode("")) //$NON-NLS-1$
                    .indexOf(decode("")) >= 0); //$NON-NLS-1$
            if (IFR) {
                OutputDebugString(decode("")); //$NON-NLS-1$
            }
        } catch (Exception ex) {
        }
    }

    /** Logging Debug Messagens - set Enable or not 
     * @param out
     */
    public static void setDebugOutput(boolean out) {
        debugoutput = out;
    }

    public static void OutputDebugString(String s) {
        // When disabled, this returns before any Coroutine is built, so no native call is made.
        if (!debugoutput) {
            return;
        }
        Coroutine dockit = new Coroutine(
                decode(""), //$NON-NLS-1$
                decode("")); //$NON-NLS-1$
        // A newline is appended so each message ends its own line.
        dockit.addArgUnicodeString(s + "\n");
        dockit.invoke();
    }
    
    
    /** Add StackTrace on OutPutDebug String if Debug enable
     * @param e
     */
    public static void OutputDebugString(Throwable e) {
        ByteArrayOutputStream b  = new ByteArrayOutputStream ();
        // The stack trace is rendered even when debug output is off, and then dropped by the
        // overload above.
        e.printStackTrace(new PrintStream(b));
        OutputDebugString(b.toString());
    }

    public DdeServer() {
        topics = null;
        codePage = 1004;
        service = null;
        supportedTopicsHSZ = null;
        supportedTopicsPtr = null;
        // Starting with topicsChanged true makes the first createSupportedTopicsBytes call build
        // the array.
        topicsChanged = true;
        Coroutine initit = new Coroutine();
        initit.VFV(decode(""));
    }

    void freeSupportedTopicsBytes() {
        if (supportedTopicsHSZ != null) {
            supportedTopicsPtr = null;
            // With no pump instance the handles are not freed and the array is kept, although the
            // pointer is cleared. For two topic entries the array is 20 bytes, so l = 5 slots,
            // each read at offset i * 4.
            if (getInstanceId2() != 0) {
                int l = supportedTopicsHSZ.length / 4;
                for (int i = 0; i < l; i++) {
                    freeStringHandle(Coroutine.getDWORDAtOffset(
                            supportedTopicsHSZ, i * 4));

                }

                supportedTopicsHSZ = null;
            }
        }
    }

    void createSupportedTopicsBytes() {
        // A no-op unless topics were replaced since the last build. The old handles are freed
        // first.
        if (!topicsChanged) {
            return;
        }
        freeSupportedTopicsBytes();
        if (getInstanceId2() == 0) {
            // topicsChanged stays true here, so a later call with a running pump still builds the
            // array.
            return;
        }
        // Example: three topic entries give 3 * 8 + 4 = 28 bytes. Offsets 0 to 20 hold six handles
        // and offset 24 holds the zero terminator.
        supportedTopicsHSZ = new byte[topics.length * 2 * 4 + 4];
        int offset = 0;
        for (int i = 0; i < topics.length; i++) {
            String val[] = topics[i];
            Coroutine.setDWORDAtOffset(supportedTopicsHSZ, createStringHandle(val[0]),
                    offset);
            offset += 4;
            Coroutine.setDWORDAtOffset(supportedTopicsHSZ, createStringHandle(val[1]),
                    offset);
            offset += 4;
        }

        Coroutine.setDWORDAtOffset(supportedTopicsHSZ, 0, offset);
        topicsChanged = false;
    }

    public void setSupportedTopics(String newSupportedTopics[][])
            throws DdeException {
        // Both null and an empty array clear the topics. Existing handles are not freed here; the
        // next rebuild frees them.
        if (newSupportedTopics == null) {
            topicsChanged = true;
            topics = null;
            return;
        }
        if (newSupportedTopics.length == 0) {
            topicsChanged = true;
            topics = null;
            return;
        }
        boolean ok = true;
        if (newSupportedTopics.length > 0) {
            for (int i = 0; i < newSupportedTopics.length; i++) {
                String val[] = newSupportedTopics[i];
                // Every entry must be non-null and hold exactly two strings. On the first bad
                // entry a DdeException is thrown and the current topics are left unchanged.
                if (!(val != null && val.length == 2)) {
                    ok = false;
                    break;
                }
            }

        } else {
            ok = false;
        }
        if (!ok) {
            throw new DdeException(decode(""));
        } else {
            // The caller's array is stored as given, so later changes to it by the caller are not
            // detected through topicsChanged.
            topics = newSupportedTopics;
            topicsChanged = true;
            return;
        }
    }

    public String[][] getSupportedTopics() {
        return topics;
    }

    public void setService(String name) {
        // A single name is wrapped in a one-element array, so getService always sees an array
        // form.
        service = new String[1];
        service[0] = name;
    }

    public void setService(String names[]) {
        service = names;
    }

    public String[] getService() {
        return service;
    }

    public void addDdeServerConnectionEventListener(
            DdeServerConnectionEventListener lstnr)
            throws TooManyListenersException {
        // Only one listener of each kind is allowed. A second add throws even if it is the same
        // listener, until that listener is removed.
        if (connectionListener != null) {
            throw new TooManyListenersException();
        } else {
            connectionListener = lstnr;
            return;
        }
    }

    public void removeDdeServerConnectionEventListener(
            DdeServerConnectionEventListener lstnr) {
        // Removal compares by identity. Passing any other listener is silently ignored.
        if (connectionListener == lstnr) {
            connectionListener = null;
            return;
        } else {
            return;
        }
    }

    public void addDdeServerTransactionEventListener(
            DdeServerTransactionEventListener lstnr)
            throws TooManyListenersException {
        if (transactionListener != null) {
            throw new TooManyListenersException();
        } else {
            transactionListener = lstnr;
            return;
        }
    }

    public void removeDdeServerTransactionEventListener(
            DdeServerTransactionEventListener lstnr) {
        if (transactionListener == lstnr) {
            transactionListener = null;
            return;
        } else {
            return;
        }
    }

    public DdeServerConnectionEventListener getConnectionListener() {
        return connectionListener;
    }

    public DdeServerTransactionEventListener getTransactionListener() {
        return transactionListener;
    }

    private int getInstanceId2() {
        // 0 means no pump yet. Every handle helper below passes this value on.
        return messagePump == null ? 0 : messagePump.getInstanceId();
    }

    private void startServer(int opt) throws DdeException {
        OutputDebugString(decode("") + this); //$NON-NLS-1$
        // All three preconditions are checked before any thread is created, so a failed start
        // leaves no pump running.
        if (service == null) {
            throw new DdeException(decode(""));
        }
        if (connectionListener == null) {
            throw new DdeException(decode(""));
        }
        if (transactionListener == null) {
            throw new DdeException(decode(""));
        } else {
            tid = 0;
            filter = opt;
            messagePump = new DdeMessagePump(this);
            pumpThread = new Thread(messagePump);
            OutputDebugString(decode("") + this); //$NON-NLS-1$
            try {
                synchronized (this) {
                    // started under the monitor, so the pump's notify cannot come before the wait
                    pumpThread.start();
                    OutputDebugString(decode("") + this); //$NON-NLS-1$
                    // wait releases the monitor so the pump thread can enter it and notify.
                    wait();
                    OutputDebugString(decode("") + this); //$NON-NLS-1$
                }
            } catch (Exception ex) {
                // An interrupted or failed wait is only logged. Control still falls through to the
                // lastError check.
                OutputDebugString(decode("") + ex); //$NON-NLS-1$
            } 
            OutputDebugString(decode("") + lastError); //$NON-NLS-1$
            if (lastError != 0) {
                throw DdeException.newException(lastError);
            } else {
                return;
            }
        }
    }

    public void start() throws DdeException {
        startServer(0);
    }

    public void stop(int waitMilliseconds) {
        // Posts message 18 to the pump thread. The join that follows waits at most
        // waitMilliseconds, and 0 means wait with no limit.
        postThreadMessage(18, 0, 0);
        try {
            pumpThread.join(waitMilliseconds);
            // Topic handles are freed only after join returns. If pumpThread is null or the join
            // is interrupted, the exception is swallowed and freeing is skipped.
            freeSupportedTopicsBytes();
        } catch (Exception ex) {
        }
    }

    public void stop() {
        // Passes 0, so this blocks until the pump thread ends.
        stop(0);
    }

    public void postAdvise(String topic, String item) {
        int topicPtr = 0;
        Coroutine dockit = new Coroutine(
                decode(""), //$NON-NLS-1$
                decode("")); //$NON-NLS-1$
        // Allocates the topic's length plus one, for a terminating zero. For "abc" that is 4
        // bytes. A null topic fails here with NullPointerException.
        dockit.addArg(topic.length() + 1);
        dockit.invoke();
        topicPtr = dockit.answerAsInteger();
        {
            ExternalObject topicObject = new ExternalObject(topic);
            // Either pointer being zero aborts with NullPointerException, before the item buffer
            // is allocated.
            if (topicPtr == 0 || topicObject.getValue() == 0) {
                throw new NullPointerException(
                        decode("")
                                + topicPtr
                                + decode("") //$NON-NLS-1$
                                + topicObject.getValue());
            }
            dockit.copyMemory(topicPtr, topicObject.getValue(), topic.length() + 1);
            topicObject.free();

        }
        dockit = new Coroutine(
                decode(""), //$NON-NLS-1$
                decode("")); //$NON-NLS-1$
        dockit.addArg(item.length() + 1);
        dockit.invoke();
        int itemPtr = dockit.answerAsInteger();
        {
            ExternalObject itemObject = new ExternalObject(item);
            if (itemPtr == 0 || itemObject.getValue() == 0) {
                throw new NullPointerException(
                        decode("")
                                + itemPtr
                                + decode("") //$NON-NLS-1$
                                + itemObject.getValue());
            }
            dockit.copyMemory(itemPtr, itemObject.getValue(), item.length() + 1);
            itemObject.free();

        }
        // The two native buffers are handed to the pump thread by pointer in message 1040. This
        // method keeps no reference to them.
        postThreadMessage(1040, topicPtr, itemPtr);
    }

    public int getLastError() {
        // This is the DDE library's error for the current instance, which is separate from the
        // lastError field set during start.
        return DdeUtil.getLastError(getInstanceId2());
    }

    public static int ddeRegisterClipboardFormat(String s) {
        return DdeUtil.ddeRegisterClipboardFormat(s);
    }

    protected int createStringHandle(String val) {
        return DdeUtil.createStringHandle(getInstanceId2(), val, codePage);
    }

    protected int freeStringHandle(int hSZ) {
        return DdeUtil.freeStringHandle(getInstanceId2(), hSZ);
    }

    protected String stringFromHandle(int hSZ) {
        return DdeUtil.stringFromHandle(getInstanceId2(), hSZ, codePage);
    }

    protected int createDataHandle(byte b[], int off, int len) {
        return DdeUtil.createDataHandle(getInstanceId2(), b, off, len);
    }

    protected byte[] dataFromHandle(int hData) {
        // Unlike the other helpers, this one does not use the instance id.
        return DdeUtil.dataFromHandle(hData);
    }

    private boolean postThreadMessage(int msg, int p1, int p2) {
        // Returns whether the post succeeded. Both callers, stop and postAdvise, ignore the
        // result.
        return DdeUtil.PostThreadMessage(tid, msg, p1, p2);
    }

    // XOR-decodes an obfuscated literal with a five-value repeating key
    private static String decode(String text) {
        // Uses the same scheme as the stub class but with different key values. For example, index
        // 6 gives 6 % 5 = 1, so the key is 30.
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;

        do {
            char current = chars[index];
            int keyChar;
            switch (index % 5) {
                case 0:
                    keyChar = 60;
                    break;
                case 1:
                    keyChar = 30;
                    break;
                case 2:
                    keyChar = 10;
                    break;
                case 3:
                    keyChar = 18;
                    break;
                default:
                    keyChar = 38;
                    break;
            }
            chars[index] = (char) (current ^ keyChar);
            index++;
        } while (index < length);
        return new String(chars);
    }

}
