/*
 * Socket-based STAS connection shared by client and server ends. attach takes over a socket's
 * streams. write frames each message with a rising sequence number under the object lock. A daemon
 * reader thread loops on read, checks incoming sequence numbers and passes each message to
 * received. received counts the message, tells listeners and delivers it through
 * StasMessageHandler, either inline or on a single dispatcher thread. State changes reach
 * listeners and wake awaitConnected, and a failure closes the socket once through connectionLost.
 */
package com.peltalor.stas;

import com.peltalor.util.dingo.MessageLogger;
import com.peltalor.util.dingo.MessageLogger.LogMessageTag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * A STAS connection over a socket: it writes frames (see {@link StasCodec}) and reads them on a
 * reader thread, handing each received message to the MESSAGE_HANDLER of its class. While
 * dispatching is off, messages are handed over on the reader thread; once it is on, a dispatcher
 * thread hands them over in arrival order so that slow listeners do not hold up reading.
 */
public abstract class AbstractStasConnection implements StasConnection {

    private static final Logger logger = Logger.getLogger(AbstractStasConnection.class);

    /**
     * Copy-on-write, so listeners can be added while the reader thread iterates over them without
     * a lock.
     */
    private final CopyOnWriteArrayList<StasConnectionListener> listeners = new CopyOnWriteArrayList<StasConnectionListener>();
    private final MessageLogger messageLogger;
    /**
     * Volatile for lock-free reads in getState and the reader thread; setState changes it under
     * the lock.
     */
    private volatile ConnectionState state = ConnectionState.CLOSED;
    private volatile boolean dispatching;
    /**
     * Created lazily on the first message received while dispatching is on. close clears it and
     * shuts it down.
     */
    private ExecutorService dispatcher;

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private volatile boolean compression;
    /**
     * Number for the next outgoing frame. write increments it under the lock and
     * resetSequenceNumber sets it back to 0.
     */
    private int sendSequence;
    /**
     * -1 means no frame has been seen since attach, so the first number received is accepted
     * without a gap warning.
     */
    private int expectedSequence;
    /**
     * Running total of received messages, passed to listeners. It is changed only in received.
     */
    private int receivedCount;

    protected AbstractStasConnection(MessageLogger messageLogger, StasConnectionListener listener) {
        this.messageLogger = messageLogger;
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** Opens the connection. */
    public abstract void start();

    @Override
    public void addConnectionListener(StasConnectionListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public ConnectionState getState() {
        return state;
    }

    /**
     * Swaps the state and wakes awaitConnected waiters under the lock, but calls listeners after
     * releasing it, so they never run while this lock is held. Listeners hear only real changes,
     * so setting CLOSED twice notifies them once.
     */
    protected void setState(ConnectionState newState) {
        ConnectionState old;
        synchronized (this) {
            old = state;
            state = newState;
            notifyAll();
        }
        if (old != newState) {
            for (StasConnectionListener l : listeners) {
                l.stasConnectionStateChanged(old, newState);
            }
        }
    }

    /** Waits up to the given time for the state to become CONNECTED; returns whether it did. */
    protected synchronized boolean awaitConnected(long millis) {
        // An absolute deadline keeps wakeups from any state change from restarting the full wait.
        // Example: a 5000 ms wait woken after 2000 ms waits at most 3000 more.
        long end = System.currentTimeMillis() + millis;
        while (state != ConnectionState.CONNECTED) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports that the connection did
                // not come up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Takes over the socket's streams; frames are then sent and read on it. */
    protected void attach(Socket s) throws IOException {
        // Streams are built before taking the lock, so a failing getInputStream leaves the
        // previous socket and streams in place.
        DataInputStream newIn = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        DataOutputStream newOut = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        synchronized (this) {
            socket = s;
            in = newIn;
            out = newOut;
            // Resets gap checking for the new socket. sendSequence carries over unless
            // resetSequenceNumber is called.
            expectedSequence = -1;
        }
    }

    protected synchronized Socket getSocket() {
        return socket;
    }

    /** Numbers the next frame sent from 0 again. */
    public synchronized void resetSequenceNumber() {
        sendSequence = 0;
    }

    protected void setCompression(boolean compression) {
        this.compression = compression;
    }

    @Override
    public void send(StasMessage message) {
        // The early check only logs and drops the message. write checks again under the lock
        // because the socket may close in between.
        synchronized (this) {
            if (out == null) {
                logger.warn("not connected, " + message.getClass().getSimpleName() + " not sent");
                return;
            }
        }
        try {
            write(message);
        } catch (IOException e) {
            logger.error("could not send " + message.getClass().getSimpleName(), e);
            connectionLost();
        }
    }

    /** Sends one message; throws when there is no open socket or the write fails. */
    protected void write(StasMessage message) throws IOException {
        synchronized (this) {
            if (out == null) {
                throw new IOException("not connected");
            }
            // Encoding and the sequence increment share the lock, so concurrent senders never
            // interleave frame bytes or reuse a number.
            StasCodec.writeFrame(out, sendSequence++, message, compression);
        }
        // Logged after the lock is released, so logging does not delay other senders.
        log(message, LogMessageTag.SENT_MESSAGE);
    }

    /** Reads the next message from the socket (used by the handshake before the reader runs). */
    protected StasMessage read() throws IOException {
        DataInputStream input;
        synchronized (this) {
            // Only the stream reference is read under the lock. The frame is read outside it, so
            // blocking on the socket does not hold up send.
            input = in;
        }
        if (input == null) {
            throw new IOException("not connected");
        }
        StasCodec.Frame frame = StasCodec.readFrame(input);
        // A gap is only logged: the message is still returned and numbering resyncs to the
        // received number plus one. Example: expecting 7 and getting 9 gives a warning, and 10 is
        // expected next.
        if (expectedSequence >= 0 && frame.sequenceNumber != expectedSequence) {
            logger.warn("sequence gap: expected " + expectedSequence + ", got " + frame.sequenceNumber);
        }
        expectedSequence = frame.sequenceNumber + 1;
        log(frame.message, LogMessageTag.RECEIVED_MESSAGE);
        return frame.message;
    }

    /** Starts the thread that reads messages until the socket closes. */
    protected void startReader(String name) {
        // Captured at start so this reader can tell whether the socket it read from is still the
        // current one.
        final Socket s = getSocket();
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        received(read());
                    }
                } catch (IOException e) {
                    // After close or a reconnect the socket no longer matches, so the final failed
                    // read of an old reader is silent and not reported as a loss.
                    if (getSocket() == s && state != ConnectionState.CLOSED) {
                        logger.info("STAS connection ended: " + e);
                        connectionLost();
                    }
                }
            }
        }, name);
        // Daemon, so a reader blocked on the socket does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /** Called on the reader thread for each message before it is handed to the listeners. */
    protected void onReceive(StasMessage message) {
    }

    /**
     * Runs on the reader thread: the onReceive hook first, then the count to listeners, then
     * delivery.
     */
    private void received(final StasMessage message) {
        onReceive(message);
        int count = ++receivedCount;
        for (StasConnectionListener l : listeners) {
            l.messagesReceived(count);
        }
        ExecutorService d = null;
        // The decision and the lazy creation happen under the lock that close uses to clear the
        // executor, so the two stay consistent.
        synchronized (this) {
            if (dispatching) {
                if (dispatcher == null) {
                    // One thread keeps delivery in arrival order. It is a daemon so it does not
                    // keep the JVM running.
                    dispatcher = Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "STAS dispatcher");
                        t.setDaemon(true);
                        return t;
                    });
                }
                d = dispatcher;
            }
        }
        if (d != null) {
            d.execute(new Runnable() {
                public void run() {
                    // Delivers with the outer connection as its source, as the inline path does.
                    StasMessageHandler.deliver(message, AbstractStasConnection.this);
                }
            });
        } else {
            // Inline delivery holds up the next read until the handlers return.
            StasMessageHandler.deliver(message, this);
        }
    }

    @Override
    public void setDispatching(boolean dispatching) {
        // Set under the same lock that received uses to decide whether to dispatch.
        synchronized (this) {
            this.dispatching = dispatching;
        }
    }

    private void log(StasMessage message, LogMessageTag tag) {
        if (messageLogger == null) {
            return;
        }
        // The message's toString text in UTF-8 is logged, not the wire frame.
        byte[] text = message.toString().getBytes(StandardCharsets.UTF_8);
        try {
            messageLogger.writeMessage(text, 0, text.length, tag);
        } catch (IOException e) {
            logger.warn("could not log message", e);
        }
    }

    /**
     * Closes the socket after a read or write failure. Returns false when it was closed already
     * (the failure was reported before); subclasses may then reconnect.
     */
    protected boolean connectionLost() {
        // Only the caller that actually found a socket changes the state, so a read and a write
        // failing together report CLOSED once.
        if (!closeSocket()) {
            return false;
        }
        setState(ConnectionState.CLOSED);
        return true;
    }

    /** Closes the socket, if there is one; returns whether there was. */
    protected boolean closeSocket() {
        Socket s;
        // The fields are cleared under the lock so send and write see null at once. The socket
        // itself is closed outside the lock.
        synchronized (this) {
            s = socket;
            socket = null;
            in = null;
            out = null;
        }
        if (s == null) {
            return false;
        }
        try {
            s.close();
        } catch (IOException e) {
            logger.debug("close", e);
        }
        return true;
    }

    @Override
    public void close() {
        // Closes the socket before stopping the dispatcher, so the reader's final read finds a
        // changed socket and stays silent. shutdown still runs messages already queued.
        closeSocket();
        ExecutorService d;
        synchronized (this) {
            d = dispatcher;
            dispatcher = null;
        }
        if (d != null) {
            d.shutdown();
        }
        // Sets CLOSED even when it is already closed; listeners hear nothing unless the state
        // actually changed.
        setState(ConnectionState.CLOSED);
    }
}
