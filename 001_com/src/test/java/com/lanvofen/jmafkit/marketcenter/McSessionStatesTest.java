/*
 * Drives the session's connection states from the server side: a loopback ServerSocket accepts the
 * session's connection, reads its login packet and answers with hand-built blocks. openSession
 * registers a listener that appends one word per server status event, and the tests wait on those
 * words before checking session.sessionState. One test refuses the login and expects a permanent
 * end. The other authorizes, drops the socket and expects a wait state that forceReconnect leaves.
 */
package com.lanvofen.jmafkit.marketcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.serverstatus.ServerStatusListener;
import com.lanvofen.jmaf.util.IOHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The session against a loopback server that speaks the wire format: a block is
 * [int32 length][u16 length][packet]..., a client packet [int32 length][packet].
 */
public class McSessionStatesTest {
    private ServerSocket server;
    private McSession session;
    /**
     * Written by the listener while waitFor reads it from the test thread; CopyOnWriteArrayList
     * lets those reads run without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept throws after 10 s, so a session that never connects fails the test instead of
        // hanging it.
        server.setSoTimeout(10000);
    }

    @After
    public void tearDown() throws IOException {
        if (session != null)
            session.dispose();
        server.close();
    }

    private void openSession() {
        // Connection type 0 connects to the local port at once, so each test must accept that
        // connection next.
        session = new McSession("127.0.0.1", server.getLocalPort(), "user", "key", 0);
        session.addServerStatusListener(new ServerStatusListener() {
            public void onServerConnectionEstablished() { events.add("established"); }
            public void onAuthorizedServerConnectionEstablished() { events.add("authorized"); }
            public void onServerConnectionTerminated() { events.add("terminated"); }
            public void onServerConnectionPermanentlyTerminated(String text) { events.add("permanently terminated"); }
            public void onSessionExpired() { events.add("expired"); }
        });
    }

    /** Accepts the session's connection and returns its login packet. */
    private static byte[] readPacket(DataInputStream in) throws IOException {
        // Reads one client packet: an int32 length, then exactly that many bytes, blocking until
        // all of them have arrived.
        byte[] packet = new byte[in.readInt()];
        in.readFully(packet);
        return packet;
    }

    private static void sendBlock(DataOutputStream out, byte[] packet) throws IOException {
        // The block length also counts the two-byte inner length: a one-byte packet is sent as 3,
        // then 1, then the byte itself.
        out.writeInt(2 + packet.length);
        out.writeShort(packet.length);
        out.write(packet);
        // Flushed so the session receives the block now rather than when the stream closes.
        out.flush();
    }

    private void waitFor(String event) throws InterruptedException {
        // Up to 100 polls of 50 ms, about 5 s; the failure message lists the events seen so far.
        for (int i = 0; i < 100 && !events.contains(event); i++)
            Thread.sleep(50);
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Test
    public void refusedCredentialsEndTheSessionForGood() throws Exception {
        openSession();
        try (Socket client = server.accept()) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] login = readPacket(in);
            // A login packet begins with the byte 7, and both tests check this before replying.
            assertEquals(7, login[0]);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream packet = new DataOutputStream(buffer);
            // The reply is code 5, a text and an int, and it must end the session for good.
            packet.writeByte(5);
            IOHelpers.writeString(packet, "wrong user or password");
            packet.writeInt(-7);
            sendBlock(new DataOutputStream(client.getOutputStream()), buffer.toByteArray());

            waitFor("permanently terminated");
        }
        // Checked after the try block has closed the socket; a permanent end must not turn into a
        // reconnect wait.
        assertTrue(session.sessionState instanceof McSession.PermanentlyTerminatedState);
        assertFalse(session.isConnected());
        // no reconnect leaves a permanently terminated session
        session.reconnect();
        assertTrue(session.sessionState instanceof McSession.PermanentlyTerminatedState);
    }

    @Test
    public void aDroppedConnectionWaitsToConnectAgain() throws Exception {
        openSession();
        try (Socket client = server.accept()) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            assertEquals(7, readPacket(in)[0]);
            // A one-byte packet holding 1 is the reply that makes the session report authorized.
            sendBlock(new DataOutputStream(client.getOutputStream()), new byte[] {1});
            waitFor("authorized");
            assertTrue(session.isConnected());
        }
        // Closing the socket at the end of the try block drops the connection, which the session
        // reports as terminated.
        waitFor("terminated");
        assertFalse(session.isConnected());
        // listeners hear "terminated" before the state moves on
        for (int i = 0; i < 100 && !(session.sessionState instanceof WaitBetweenConnectionsState); i++)
            Thread.sleep(50);
        assertTrue(session.sessionState instanceof WaitBetweenConnectionsState);

        // told to connect, the session leaves the wait and connects again
        session.forceReconnect();
        // forceReconnect has already switched to CommunicationState when it returns, so this is
        // asserted without polling; the new connection then sends its login again.
        assertTrue(session.sessionState instanceof CommunicationState);
        try (Socket again = server.accept()) {
            assertEquals(7, readPacket(new DataInputStream(again.getInputStream()))[0]);
        }
    }
}
