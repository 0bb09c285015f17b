/*
 * Client side of STAS with automatic reconnect. start runs connectLoop on a daemon thread, and
 * connectOnce tries each host in list order: it opens a socket (optionally TLS), resets the
 * sequence number, makes the handshake within the response timeout, then starts the reader and
 * reports CONNECTED. login stores the request, waits for the link and writes it. After a drop,
 * connectionLost starts the loop again and connectOnce resends the stored login. close sets the
 * closed flag that every loop checks and interrupts the connector.
 */
package com.peltalor.stas;

import com.peltalor.util.HostAddress;
import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * Client end of a STAS link. {@link #start()} connects in the background to the first host of the
 * list that answers, optionally over SSL, exchanges the handshake and reports CONNECTED. A link
 * that drops is reopened every reconnect interval until {@link #close()}, and the last login is
 * sent again on the new link. Credentials set on the connection log it in when no login is asked
 * for.
 */
public class StasClientSocketConnection extends AbstractStasConnection implements ConfigurableStasConnection {

    private static final Logger logger = Logger.getLogger(StasClientSocketConnection.class);
    /**
     * Milliseconds. Used for the connect and response timeouts when the caller gives 0 or less.
     */
    private static final int DEFAULT_TIMEOUT = 10000;
    /**
     * Milliseconds between rounds of connection attempts in the short constructor.
     */
    private static final int DEFAULT_RECONNECT_INTERVAL = 2000;

    private final List<HostAddress> hosts;
    private final boolean secure;
    /**
     * Passed to StasHandshake in every handshake.
     */
    private final boolean live;
    private final int connectTimeout;
    private final int responseTimeout;
    private final int reconnectInterval;

    /**
     * Checked by connectLoop, connectOnce and connectionLost, and set first in close, so
     * reconnecting stops once the connection is closed.
     */
    private volatile boolean closed;
    /**
     * False until the first successful connect. It tells connectOnce whether to send the login
     * from login() again or only the credentials login.
     */
    private volatile boolean wasConnected;
    private volatile HostAddress connectedHost;
    private volatile String serverTime;
    /**
     * These three fields are read and written only while holding this object's lock.
     */
    private StasLogin lastLogin;
    private String userName;
    private String password;
    private Thread connector;

    public StasClientSocketConnection(MessageLogger messageLogger, StasConnectionListener listener,
            List<HostAddress> hosts, boolean secure, boolean live, int connectTimeout, int responseTimeout,
            int reconnectInterval) {
        super(messageLogger, listener);
        // The hosts are copied, so later changes to the caller's list do not affect the order of
        // attempts.
        this.hosts = new ArrayList<HostAddress>(hosts);
        this.secure = secure;
        this.live = live;
        this.connectTimeout = connectTimeout > 0 ? connectTimeout : DEFAULT_TIMEOUT;
        this.responseTimeout = responseTimeout > 0 ? responseTimeout : DEFAULT_TIMEOUT;
        // Kept as given. A value of 0 or less turns off retries, both in connectLoop and in
        // connectionLost.
        this.reconnectInterval = reconnectInterval;
    }

    public StasClientSocketConnection(MessageLogger messageLogger, StasConnectionListener listener,
            List<HostAddress> hosts, boolean secure, boolean live) {
        this(messageLogger, listener, hosts, secure, live, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, DEFAULT_RECONNECT_INTERVAL);
    }

    @Override
    public synchronized void start() {
        // Clearing the flag lets a connection that was closed be started again.
        closed = false;
        // Returns early while a connector thread is running, so two loops never try hosts at the
        // same time.
        if (connector != null && connector.isAlive()) {
            return;
        }
        connector = new Thread(new Runnable() {
            public void run() {
                connectLoop();
            }
        }, "STAS connector");
        // A daemon thread, so a retry loop that keeps running does not stop the JVM from exiting.
        connector.setDaemon(true);
        connector.start();
    }

    private void connectLoop() {
        while (!closed) {
            setState(ConnectionState.CONNECTING);
            if (connectOnce()) {
                // On success the thread ends. From then on the reader handles the link until
                // connectionLost.
                return;
            }
            setState(ConnectionState.CLOSED);
            if (reconnectInterval <= 0) {
                return;
            }
            // With two unreachable hosts and the default 2000 ms interval, each round tries both
            // hosts and then waits 2 s before the state goes back to CONNECTING.
            try {
                Thread.sleep(reconnectInterval);
            } catch (InterruptedException e) {
                // close interrupts this sleep, so the loop ends at once instead of after the
                // interval.
                return;
            }
        }
    }

    /** Tries each host in turn; on success the reader runs and the state is CONNECTED. */
    private boolean connectOnce() {
        for (HostAddress host : hosts) {
            // Checked before each host, so close stops a round part way through the list.
            if (closed) {
                return false;
            }
            try {
                Socket s = open(host);
                attach(s);
                resetSequenceNumber();
                // Limits the wait for the handshake reply. A silent host fails with
                // SocketTimeoutException instead of blocking the connect thread.
                s.setSoTimeout(responseTimeout);
                if (!handshake()) {
                    closeSocket();
                    continue;
                }
                // Reset to 0, which means no timeout, so the reader can wait any length of time
                // between messages.
                s.setSoTimeout(0);
                connectedHost = host;
                startReader("STAS reader " + host);
                setState(ConnectionState.CONNECTED);
                // On the first connect, currentLogin would return the stored login while login()
                // is still writing it itself. credentialsLogin returns null in that case and only
                // gives a login built from credentials alone. On later connects the stored login
                // is always resent.
                StasLogin login = wasConnected ? currentLogin() : credentialsLogin();
                wasConnected = true;
                if (login != null) {
                    write(login);
                }
                return true;
            } catch (IOException e) {
                logger.warn("cannot connect to STAS host " + host + ": " + e.getMessage());
                // Any I/O failure on one host closes the partial socket and moves on to the next
                // host in the list.
                closeSocket();
            }
        }
        return false;
    }

    private Socket open(HostAddress host) throws IOException {
        Socket plain = new Socket();
        // The TCP connect is bounded by connectTimeout. When it fails, the exception goes to
        // connectOnce.
        plain.connect(new InetSocketAddress(host.getAddress(), host.getPort()), connectTimeout);
        if (!secure) {
            return plain;
        }
        try {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // TLS is layered over the socket that is already connected. The last argument, true,
            // means that closing the TLS socket also closes the plain one.
            SSLSocket ssl = (SSLSocket) factory.createSocket(plain, host.getAddress().getHostName(), host.getPort(), true);
            SSLParameters params = ssl.getSSLParameters();
            // Turns on host name checking against the server certificate, using the host name of
            // the address as the expected name.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            ssl.setUseClientMode(true);
            // Runs the TLS handshake now, so a failing certificate or protocol error is thrown
            // here and the plain socket is closed, rather than failing on the first write.
            ssl.startHandshake();
            return ssl;
        } catch (IOException e) {
            try {
                plain.close();
            } catch (IOException ignored) {
                // already failing
            }
            throw e;
        }
    }

    /**
     * Sends the handshake and waits (up to the response timeout) for the host's reply, which gives
     * the server time.
     */
    public boolean handshake() throws IOException {
        write(new StasHandshake(live));
        try {
            // Any I/O error other than a timeout is not caught here and goes to the caller.
            StasMessage reply = read();
            if (!(reply instanceof StasHandshakeReply)) {
                logger.error("expected a handshake reply, got " + reply.getClass().getSimpleName());
                return false;
            }
            serverTime = ((StasHandshakeReply) reply).getServerTime();
            return true;
        } catch (SocketTimeoutException e) {
            logger.error("no handshake reply within " + responseTimeout + " ms");
            return false;
        }
    }

    /**
     * Sends the login request, waiting first (up to the connect plus response timeout) for the link.
     * The login is kept and sent again whenever the link is reopened.
     */
    public void login(String userName, String password, String newPassword, String clientName,
            String clientVersion, String sessionKey, String licenseKey, boolean brokerClient, int loginType,
            String language, String machineName, String machineAddress) throws IOException {
        StasLogin login = new StasLogin(userName, password, newPassword, clientName, clientVersion, sessionKey,
                licenseKey, brokerClient, loginType, language, machineName, machineAddress);
        // The login and credentials are stored before waiting, so a link opened or reopened later
        // can send them again.
        synchronized (this) {
            lastLogin = login;
            this.userName = userName;
            this.password = password;
        }
        // The sum is taken as long. With the defaults the wait is 10000 + 10000 = 20000 ms, after
        // which the method throws without writing.
        if (!awaitConnected(connectTimeout + (long) responseTimeout)) {
            throw new IOException("not connected to a STAS host");
        }
        write(login);
    }

    /** The login to send again on a reopened link. */
    private synchronized StasLogin currentLogin() {
        return lastLogin != null ? lastLogin : credentialsLogin();
    }

    /** A login with the credentials set on the connection, when no login was asked for. */
    private synchronized StasLogin credentialsLogin() {
        if (lastLogin == null && userName != null && !userName.isEmpty()) {
            // The login is built from the user name and password alone. Every other field is null,
            // with brokerClient false and loginType 0.
            return new StasLogin(userName, password, null, null, null, null, null, false, 0, null, null, null);
        }
        return null;
    }

    public synchronized void setUserName(String userName) {
        this.userName = userName;
    }

    public synchronized void setPassword(String password) {
        this.password = password;
    }

    /**
     * The host's time as given in its handshake reply, waiting (up to the connect plus response
     * timeout) for the link; null when no handshake was made.
     */
    public String getServerTime() {
        // The result of the wait is ignored. If it times out, the value from an earlier handshake,
        // or null, is returned.
        awaitConnected(connectTimeout + (long) responseTimeout);
        return serverTime;
    }

    public EncryptionType getEncryptionType() {
        return secure ? EncryptionType.SSL : EncryptionType.NO_ENCRYPTION;
    }

    /** Port of the host connected to, or -1. */
    public int getPort() {
        // The volatile field is read once into a local, so the null check and getPort use the same
        // host.
        HostAddress h = connectedHost;
        return h != null ? h.getPort() : -1;
    }

    @Override
    public void enableCompression() {
        setCompression(true);
    }

    @Override
    public void enableKeepAlive() {
        // Acts only on the socket that is open at the moment; when there is none, nothing happens.
        Socket s = getSocket();
        if (s != null) {
            try {
                s.setKeepAlive(true);
            } catch (SocketException e) {
                logger.warn("cannot switch on keep-alive", e);
            }
        }
    }

    @Override
    protected boolean connectionLost() {
        if (!super.connectionLost()) {
            return false;
        }
        if (!closed && reconnectInterval > 0) {
            synchronized (this) {
                // The connector reference is cleared so that start() creates a new connect thread
                // instead of returning because one exists.
                connector = null;
            }
            start();
        }
        return true;
    }

    @Override
    public void close() {
        // The flag is set before the interrupt, so the woken loop sees closed and does not try
        // again.
        closed = true;
        Thread c;
        synchronized (this) {
            c = connector;
            connector = null;
        }
        // The connector is not interrupted when close runs on the connector thread itself.
        if (c != null && c != Thread.currentThread()) {
            c.interrupt();
        }
        super.close();
    }
}
