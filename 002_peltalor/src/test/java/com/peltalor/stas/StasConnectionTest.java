/*
 * Starts the STAS client-connection server on a daemon thread, bound to a port the system picks,
 * and drives a StasClientSocketConnection against it over loopback. Listeners on the static
 * MESSAGE_HANDLERs put messages into one shared queue, and connection states go into another, so
 * each test checks arrival order by polling with 2 s timeouts. loginAnswer acts as the server's
 * answer to a login: it records the login and replies with logon data and an initial-data-complete
 * message. Teardown closes the client, stops the server and detaches every listener, because the
 * handlers are static and outlive the test instance.
 */
package com.peltalor.stas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.peltalor.stas.sessionServer.Handshaker;
import com.peltalor.util.HostAddress;

/**
 * A client connection and the server end talking over loopback: handshake, login, the answer to
 * the login, a broadcast to broker clients, and the server losing the client.
 */
public class StasConnectionTest {

    /**
     * Filled both by the server-side loginAnswer and by the client-side listeners from listen, so
     * tests poll it in the order the two ends produce messages.
     */
    private final BlockingQueue<StasMessage> received = new LinkedBlockingQueue<StasMessage>();
    private final BlockingQueue<ConnectionState> states = new LinkedBlockingQueue<ConnectionState>();
    /**
     * Undo actions for listeners added through listen; stopServer runs them so a static handler
     * does not keep feeding a finished test's queue.
     */
    private final List<Runnable> cleanup = new ArrayList<Runnable>();
    /**
     * Created before the server starts; stopServer detaches it from StasHandshake.MESSAGE_HANDLER
     * through a cast to a StasHandshake listener.
     */
    private Handshaker handshaker;
    private StasClientSocketConnection client;

    /**
     * Records the login first, so tests see the StasLogin in received before anything the client
     * gets back. It then replies on the same connection with logon data for the same user id and
     * then the completion message. handshakeLoginAndAnswer expects these on the client as
     * LoginSucceededMessage and DownloadCompleteMessage, in that order.
     */
    private final StasMessageListener<StasLogin> loginAnswer = new StasMessageListener<StasLogin>() {
        public void newObject(StasLogin login, StasConnection c) {
            received.add(login);
            StasLogonData data = new StasLogonData();
            data.setUserId(login.getUserId());
            data.setLtfOrdersAllowed(true);
            c.send(data);
            c.send(new StasInitialDataComplete());
        }
    };

    /**
     * Wraps the handler in a listener that only enqueues, and queues its removal in cleanup so
     * stopServer can detach it.
     */
    private <T extends StasMessage> void listen(final StasMessageHandler<T> handler) {
        final StasMessageListener<T> l = new StasMessageListener<T>() {
            public void newObject(T m, StasConnection c) {
                received.add(m);
            }
        };
        handler.addListener(l);
        cleanup.add(new Runnable() {
            public void run() {
                handler.removeListener(l);
            }
        });
    }

    @Before
    public void startServer() throws Exception {
        handshaker = new Handshaker();
        StasLogin.MESSAGE_HANDLER.addListener(loginAnswer);
        // listen runs on its own thread so it cannot hold up setup. The thread is a daemon so it
        // cannot keep the JVM alive after the tests end.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    StasClientConnection.listen(0, null);
                } catch (IOException e) {
                    // The exception is rethrown unchecked only on the server thread, so the test
                    // thread never sees it; a failed bind shows up as a port that stays negative.
                    throw new RuntimeException(e);
                }
            }
        });
        t.setDaemon(true);
        t.start();
        // Port 0 lets the system choose, so tests must read the real port from getServerPort. This
        // polls up to 200 × 10 ms = 2 s for a non-negative value. If none appears, it falls
        // through silently and connect then uses the negative port.
        for (int i = 0; i < 200 && StasClientConnection.getServerPort() < 0; i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void stopServer() {
        if (client != null) {
            client.close();
        }
        // The client is closed before the server stops, so the server sees an ordinary disconnect
        // rather than losing a live link at shutdown.
        StasClientConnection.stopServer();
        StasHandshake.MESSAGE_HANDLER.removeListener((StasMessageListener<StasHandshake>) handshaker);
        StasLogin.MESSAGE_HANDLER.removeListener(loginAnswer);
        for (Runnable r : cleanup) {
            r.run();
        }
    }

    private StasClientSocketConnection connect() {
        return connect(0);
    }

    /**
     * The listener records only the new state, so states holds the sequence of states, for example
     * CLOSED, CONNECTING, CONNECTED after a drop. The two 2000 arguments are timeouts.
     * reconnectInterval is 0 here except in the reconnect test, which passes 50.
     */
    private StasClientSocketConnection connect(int reconnectInterval) {
        HostAddress host = new HostAddress(InetAddress.getLoopbackAddress(), StasClientConnection.getServerPort());
        StasClientSocketConnection c = new StasClientSocketConnection(null, new StasConnectionListener() {
            public void stasConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
                states.add(newState);
            }

            public void messagesReceived(int count) {
            }
        }, Arrays.asList(host), false, false, 2000, 2000, reconnectInterval);
        return c;
    }

    @Test
    public void handshakeLoginAndAnswer() throws Exception {
        listen(LoginSucceededMessage.MESSAGE_HANDLER);
        listen(DownloadCompleteMessage.MESSAGE_HANDLER);
        client = connect();
        client.start();
        client.login("U1", "pw", null, "test", "1.0", "J:1.0", null, true, 0, "en", "m", "a");

        // start goes through CONNECTING before CONNECTED, and each poll fails on null if a state
        // does not arrive within 2 s.
        assertEquals(ConnectionState.CONNECTING, states.poll(2, TimeUnit.SECONDS));
        assertEquals(ConnectionState.CONNECTED, states.poll(2, TimeUnit.SECONDS));
        assertNotNull("server time from the handshake reply", client.getServerTime());
        assertEquals(StasClientConnection.getServerPort(), client.getPort());

        // The first queued item is the server's view of the login, from loginAnswer. The
        // client-side replies follow in send order.
        StasLogin login = (StasLogin) received.poll(2, TimeUnit.SECONDS);
        assertEquals("U1", login.getUserId());
        LoginSucceededMessage ok = (LoginSucceededMessage) received.poll(2, TimeUnit.SECONDS);
        assertEquals("U1", ok.getUserId());
        assertTrue(ok.isRiskMonitoringEnabled());
        assertTrue(received.poll(2, TimeUnit.SECONDS) instanceof DownloadCompleteMessage);

        assertEquals(1, StasClientConnection.getClientCount());
        // The one server-side connection is at index 0.
        assertTrue(((StasClientConnection) ClientConnection.clients().get(0)).isBrokerClient());
    }

    @Test
    public void broadcastReachesOnlyFilteredClientsAndLostClientsAreDropped() throws Exception {
        listen(StasExchange.MESSAGE_HANDLER);
        client = connect();
        client.start();
        client.login("U2", "pw", null, null, null, null, null, false, 0, null, null, null);
        assertTrue(received.poll(2, TimeUnit.SECONDS) instanceof StasLogin);

        StasExchange toBrokers = new StasExchange();
        toBrokers.setName("BROKERS");
        // This filter sends only to connections where isFlipped holds. The next message polled
        // must be "ALL", so the "BROKERS" exchange never reached this client.
        ClientConnection.broadcast(toBrokers, new SendFilter() {
            public boolean shouldSend(StasMessage object, ClientConnection connection) {
                return connection.isFlipped();
            }
        });
        StasExchange toAll = new StasExchange();
        toAll.setName("ALL");
        ClientConnection.broadcast(toAll, null);
        assertEquals("ALL", ((StasExchange) received.poll(2, TimeUnit.SECONDS)).getName());

        client.close();
        // Polls up to 2 s for the server to notice the closed socket and drop the connection from
        // its count.
        for (int i = 0; i < 200 && StasClientConnection.getClientCount() > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, StasClientConnection.getClientCount());
        // An empty queue confirms the filtered "BROKERS" message did not arrive late.
        assertFalse(received.size() > 0);
    }

    @Test
    public void droppedLinkIsReopenedAndTheLoginSentAgain() throws Exception {
        client = connect(50);
        client.start();
        client.login("U3", "pw", null, null, null, null, null, false, 0, null, null, null);
        assertEquals("U3", ((StasLogin) received.poll(2, TimeUnit.SECONDS)).getUserId());
        assertEquals(ConnectionState.CONNECTING, states.poll(2, TimeUnit.SECONDS));
        assertEquals(ConnectionState.CONNECTED, states.poll(2, TimeUnit.SECONDS));

        // Closing the server's end drops the link. With reconnectInterval 50 the client moves
        // CLOSED → CONNECTING → CONNECTED, and loginAnswer then sees the login for U3 a second
        // time.
        ClientConnection.clients().get(0).close();

        assertEquals(ConnectionState.CLOSED, states.poll(2, TimeUnit.SECONDS));
        assertEquals(ConnectionState.CONNECTING, states.poll(2, TimeUnit.SECONDS));
        assertEquals(ConnectionState.CONNECTED, states.poll(2, TimeUnit.SECONDS));
        assertEquals("U3", ((StasLogin) received.poll(2, TimeUnit.SECONDS)).getUserId());
    }
}
