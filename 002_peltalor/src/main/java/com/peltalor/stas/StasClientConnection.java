/*
 * Server side of STAS over TCP. The static listen method owns a single ServerSocket, guarded by
 * the class lock, and blocks while it accepts clients. It wraps each accepted socket in a
 * StasClientConnection and starts it, which registers it, marks it CONNECTED and starts its
 * reader. stopServer closes the server socket from another thread, which ends the accept loop, and
 * then closes each connection returned by clients(). Per connection, a login message sets the
 * flipped flag that isBrokerClient reports.
 */
package com.peltalor.stas;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Server end of a STAS link over a socket. {@link #listen(int, StasConnectionListener)} accepts
 * clients on a port until {@link #stopServer()}; each client's messages go to the message
 * handlers like those of any connection.
 */
public class StasClientConnection extends ClientConnection {

    private static final Logger logger = Logger.getLogger(StasClientConnection.class);
    /**
     * Static, so only one server can listen per class loader. Every read and write happens under
     * the class lock, which static synchronized getServerPort also takes.
     */
    private static ServerSocket serverSocket;

    private final Socket socket;
    /**
     * Volatile so that a value set on one thread is seen by the reader thread and others without
     * locking.
     */
    private volatile String userId;

    StasClientConnection(Socket socket, StasConnectionListener listener) throws IOException {
        super(null, listener);
        this.socket = socket;
        // attach can throw IOException. listen then logs the error and closes the socket.
        attach(socket);
    }

    /**
     * Accepts clients on the port until the server is stopped; blocks the calling thread.
     */
    public static void listen(int port, StasConnectionListener listener) throws IOException {
        // The socket is opened before the lock is taken. If a server already exists, the new
        // socket is closed and the call fails, leaving the running server untouched.
        ServerSocket ss = new ServerSocket(port);
        synchronized (StasClientConnection.class) {
            if (serverSocket != null) {
                ss.close();
                throw new IOException("a STAS server is already listening on port " + serverSocket.getLocalPort());
            }
            serverSocket = ss;
        }
        logger.info("STAS server listening on port " + ss.getLocalPort());
        try {
            while (true) {
                // accept blocks until a client arrives or until stopServer closes the socket,
                // which makes accept throw.
                Socket s = ss.accept();
                try {
                    new StasClientConnection(s, listener).start();
                } catch (IOException e) {
                    logger.error("cannot open client connection", e);
                    s.close();
                }
            }
        } catch (IOException e) {
            // An exception raised by stopServer's close is expected and ends the method normally.
            // Any other I/O error on an open socket is rethrown to the caller.
            if (!ss.isClosed()) {
                throw e;
            }
        } finally {
            synchronized (StasClientConnection.class) {
                // Clears the static only if it still refers to this socket, so that a newer server
                // started after stopServer is not lost.
                if (serverSocket == ss) {
                    serverSocket = null;
                }
            }
        }
    }

    /** Port the server listens on, or -1 when it is not listening. */
    static synchronized int getServerPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : -1;
    }

    /** Stops accepting clients and closes every client connection. */
    public static void stopServer() {
        ServerSocket ss;
        synchronized (StasClientConnection.class) {
            // Takes and clears the socket under the lock, then closes it outside the lock, so that
            // listen's finally block can take the lock without waiting.
            ss = serverSocket;
            serverSocket = null;
        }
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException e) {
                logger.warn("closing server socket", e);
            }
        }
        for (ClientConnection c : clients()) {
            c.close();
        }
    }

    public static int getClientCount() {
        return clients().size();
    }

    @Override
    public void start() {
        // Registered and marked CONNECTED before the reader starts, so the first message read
        // belongs to a connection that is already registered and connected.
        register();
        setState(ConnectionState.CONNECTED);
        startReader("STAS client " + socket.getRemoteSocketAddress());
    }

    /** A client that logs in as a broker client sees orders from the broker's side. */
    @Override
    protected void onReceive(StasMessage message) {
        if (message instanceof StasLogin) {
            // Every login message received resets the flag, so a later login can change the side
            // the client sees.
            setFlipped(((StasLogin) message).isBrokerClient());
        }
    }

    public boolean isBrokerClient() {
        return isFlipped();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
