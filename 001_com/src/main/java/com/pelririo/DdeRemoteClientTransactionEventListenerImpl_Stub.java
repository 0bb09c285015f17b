/*
 * Client-side RMI stub that forwards four listener callbacks, each taking one
 * DdeClientTransactionEvent, to a remote object. Each callback sends its event through the
 * inherited remote reference's invoke, together with a reflected Method object and a fixed long
 * method hash. The static initializer resolves the four Method objects once, when the class loads,
 * and caches the two Class objects it needs in static fields. RuntimeException and RemoteException
 * pass to the caller unchanged. Any other checked exception from the call is wrapped in
 * UnexpectedException.
 */
package com.pelririo;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * The ref field used by every callback is inherited from RemoteStub and is set by the constructor.
 */
public final class DdeRemoteClientTransactionEventListenerImpl_Stub
    extends RemoteStub implements DdeRemoteClientTransactionEventListener, Remote {

    public void onAdviseData(DdeClientTransactionEvent event) throws RemoteException {
        try {
            // The long constant is the RMI method hash for this signature. The server uses it to
            // pick which method to run, so it must match the server side's hash for onAdviseData.
            ref.invoke(this, $method_onAdviseData_0, new java.lang.Object[] {event}, -980229048527212372L);//onAdviseData(com.pelririo.DdeClientTransactionEvent)
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // Wrapping keeps the original exception as the cause, so callers still only have to
            // handle RemoteException.
            throw new UnexpectedException(decode(""), e);
        }
    }

    public void onAsyncComplete(DdeClientTransactionEvent event) throws RemoteException {
        try {
            // The same forwarding pattern as onAdviseData, but with this method's own Method
            // object and hash.
            ref.invoke(this, $method_onAsyncComplete_1, new java.lang.Object[] {event}, 2442541137672913423L);//onAsyncComplete(com.pelririo.DdeClientTransactionEvent)
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(decode(""), e);
        }
    }

    public void onDisconnect(DdeClientTransactionEvent event) throws RemoteException {
        try {
            // The hash here must match the server's for onDisconnect. Reusing another method's
            // hash would run the wrong remote method.
            ref.invoke(this, $method_onDisconnect_2, new java.lang.Object[] {event}, -7645767572957575645L);//onDisconnect(com.pelririo.DdeClientTransactionEvent)
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(decode(""), e);
        }
    }

    public void onException(DdeClientTransactionEvent event) throws RemoteException {
        try {
            // The same pattern again, for onException.
            ref.invoke(this, $method_onException_3, new java.lang.Object[] {event}, 2673956168941524166L);//onException(com.pelririo.DdeClientTransactionEvent)
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(decode(""), e);
        }
    }

    // Constructors

    public DdeRemoteClientTransactionEventListenerImpl_Stub(RemoteRef ref) {
        // Stores the remote reference. Every callback goes through it, so a stub built with a dead
        // reference fails on each call with RemoteException.
        super(ref);
    }

    // Fields

    private static Method $method_onAdviseData_0;
    /**
     * These Method fields stay null until the static initializer fills them. Callbacks rely on
     * class loading having finished first.
     */
    private static Method $method_onAsyncComplete_1;
    private static Method $method_onDisconnect_2;
    private static Method $method_onException_3;
    /**
     * A fixed serialVersionUID keeps serialized stubs compatible across builds of this class.
     */
    private static final long serialVersionUID = 2;
    /**
     * These Class caches start null and are filled on first lookup, so the later lookups in the
     * static block skip loading.
     */
    static Class class$com$neva$DdeRemoteClientTransactionEventListener;
    static Class class$com$neva$DdeClientTransactionEvent;

    // Methods

    static Class loadClass(String name) {
        try {
            // The ClassNotFoundException is turned into NoClassDefFoundError, which is unchecked,
            // so the static block can call this without catching it. The original message is kept.
            return java.lang.Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XOR-decodes an obfuscated literal with a five-value repeating key
    private static String decode(String text) {

        // Each char is combined with a key value chosen by its index modulo 5, so the key repeats
        // every five chars. For example, index 7 gives 7 % 5 = 2, so the key is 21.
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;

        do {
            char current = chars[index];
            int keyChar = 0;
            switch (index % 5) {
                case 0:
                    keyChar = 70;
                    break;
                case 1:
                    keyChar = 13;
                    break;
                case 2:
                    keyChar = 21;
                    break;
                case 3:
                    keyChar = 10;
                    break;
                default:
                    keyChar = 116;
                    break;
            }
            // XOR is its own inverse, so applying the same key a second time would give back the
            // input.
            chars[index] = (char) (current ^ keyChar);
            index++;
        } while (index < length);
        return new String(chars);
    }

    // Static init

    static {
        // Runs once per class load and repeats one pattern for each of the four callbacks: get the
        // listener class, get the method name, build a single-element parameter array holding the
        // event class, then call getMethod.
        try {
            Class listenerClass;
            String methodName;
            Class[] parameterTypes;
            Class eventClass;

            // Reuses the cached interface class if it is already loaded. Otherwise it loads the
            // class by name and stores it, so only the first of the four blocks actually loads it.
            if (DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeRemoteClientTransactionEventListener != null) {
                listenerClass = DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeRemoteClientTransactionEventListener;
            } else {
                listenerClass = DdeRemoteClientTransactionEventListenerImpl_Stub.loadClass(decode(""));
                DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeRemoteClientTransactionEventListener = listenerClass;
            }
            methodName = decode("");
            parameterTypes = new Class[1];
            if (DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeClientTransactionEvent != null) {
                eventClass = DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeClientTransactionEvent;
            } else {
                eventClass = DdeRemoteClientTransactionEventListenerImpl_Stub.loadClass(decode(""));
                DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeClientTransactionEvent = eventClass;
            }
            parameterTypes[0] = eventClass;
            // getMethod finds only public methods, including inherited ones. Because the lookup is
            // by name and parameter types, the event class must be the exact declared parameter
            // type.
            $method_onAdviseData_0 = listenerClass.getMethod(methodName, parameterTypes);

            if (DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeRemoteClientTransactionEventListener != null) {
                listenerClass = DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeRemoteClientTransactionEventListener;
            } else {
                listenerClass = DdeRemoteClientTransactionEventListenerImpl_Stub.loadClass(decode(""));
                DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeRemoteClientTransactionEventListener = listenerClass;
            }
            methodName = decode("");
            parameterTypes = new Class[1];
            if (DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeClientTransactionEvent != null) {
                eventClass = DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeClientTransactionEvent;
            } else {
                eventClass = DdeRemoteClientTransactionEventListenerImpl_Stub.loadClass(decode(""));
                DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeClientTransactionEvent = eventClass;
            }
            parameterTypes[0] = eventClass;
            $method_onAsyncComplete_1 = listenerClass.getMethod(methodName, parameterTypes);

            if (DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeRemoteClientTransactionEventListener != null) {
                listenerClass = DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeRemoteClientTransactionEventListener;
            } else {
                listenerClass = DdeRemoteClientTransactionEventListenerImpl_Stub.loadClass(decode(""));
                DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeRemoteClientTransactionEventListener = listenerClass;
            }
            methodName = decode("");
            parameterTypes = new Class[1];
            if (DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeClientTransactionEvent != null) {
                eventClass = DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeClientTransactionEvent;
            } else {
                eventClass = DdeRemoteClientTransactionEventListenerImpl_Stub.loadClass(decode(""));
                DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeClientTransactionEvent = eventClass;
            }
            parameterTypes[0] = eventClass;
            DdeRemoteClientTransactionEventListenerImpl_Stub.$method_onDisconnect_2 = listenerClass.getMethod(methodName, parameterTypes);

            if (DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeRemoteClientTransactionEventListener != null) {
                listenerClass = DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeRemoteClientTransactionEventListener;
            } else {
                listenerClass = DdeRemoteClientTransactionEventListenerImpl_Stub.loadClass(decode(""));
                DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeRemoteClientTransactionEventListener = listenerClass;
            }
            methodName = decode("");
            parameterTypes = new Class[1];
            if (DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeClientTransactionEvent != null) {
                eventClass = DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeClientTransactionEvent;
            } else {
                eventClass = DdeRemoteClientTransactionEventListenerImpl_Stub.loadClass(decode(""));
                DdeRemoteClientTransactionEventListenerImpl_Stub.class$com$neva$DdeClientTransactionEvent = eventClass;
            }
            parameterTypes[0] = eventClass;
            DdeRemoteClientTransactionEventListenerImpl_Stub.$method_onException_3 = listenerClass.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            // An Error thrown from a static initializer propagates as is. Class initialization
            // therefore fails, and later uses of the stub class report NoClassDefFoundError.
            throw new NoSuchMethodError(decode(""));
        }

    }

}
