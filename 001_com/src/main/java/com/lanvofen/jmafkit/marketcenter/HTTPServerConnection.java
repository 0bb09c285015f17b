/*
 * Tunnels the session's packet stream through repeated HTTP POSTs on a daemon thread. An initial
 * empty poll shows the server is reachable, after which onTunnelOpened runs on the event queue to
 * notify the listener and queue the login packet. The thread then loops: it drains outgoingPackets
 * under packetLock, waiting up to a second when the queue is empty, and sends each batch. Reply
 * blocks are forwarded on the event queue rather than on the exchange thread.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.util.EventPoster;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection type 2: the binary stream of the TCP connection carried over HTTP, for networks that
 * only let HTTP out.
 * <p>
 * Every exchange is one POST to {@code http://host:port/elj} with the header
 * {@code X-ELJ-Session} naming this connection. The request body holds the client packets queued
 * since the last exchange, each as {@code [int32 length][packet]} (the auth key prefix, when set,
 * goes before the login packet as on TCP); an empty body is a poll. The response body holds the
 * server blocks waiting for this connection, each as on TCP {@code [int32 length][block]}, a set
 * high byte of the length marking a zlib-compressed block of {@code [u16 length][packet]} frames.
 * The connection polls at least once a second.
 */
final class HTTPServerConnection extends McSession.ServerConnection {
    static final String PATH = "/elj";
    static final String SESSION_HEADER = "X-ELJ-Session";
    private static final long POLL_MILLIS = 1000L;

    private final McSession session;
    private final String sessionToken;
    private final Thread exchangeThread;

    public HTTPServerConnection(McSession session, McSession.ServerConnectionListener listener, String host, int port,
                                          String username, String loginKey, boolean hasAuthKey) {
        // ServerConnection is an inner class of McSession, so its constructor is invoked with the
        // session as the enclosing instance.
        session.super();
        this.session = session;
        this.listener = listener;
        this.defaultAddress = host;
        this.port = port;
        this.username = username;
        this.loginKey = loginKey;
        this.keyIsPassword = session.keyIsPassword;
        connectionId = McSession.serverConnectionCount++;
        // The session header value is a hex nanoTime plus the connection number, such as
        // "1f4a9c-3", and stays fixed for every exchange of this connection.
        sessionToken = Long.toHexString(System.nanoTime()) + "-" + connectionId;
        McSession.logger.info("Server connection (H) #" + connectionId + " created.");

        exchangeThread = new Thread(this::runExchanges, "ELJ HTTP #" + connectionId);
        exchangeThread.setDaemon(true);
        exchangeThread.start();
    }

    @Override
    public String getConnectionDescription() {
        return "http " + port;
    }

    private void runExchanges() {
        try {
            // The first exchange is an empty poll: when it succeeds the server is reachable, and
            // the login packet is queued the same way as after a socket connect.
            exchange(new ArrayList<byte[]>());
            EventPoster.postToEventQueue(new Runnable() {
                public void run() {
                    onTunnelOpened();
                }
            });
            while (true) {
                List<byte[]> packets = new ArrayList<byte[]>();
                synchronized (packetLock) {
                    if (closed)
                        return;
                    // wait releases packetLock while it sleeps and returns after at most
                    // POLL_MILLIS, or earlier on a notify, so an empty queue still produces an
                    // empty poll.
                    if (outgoingPackets.size() == 0)
                        packetLock.wait(POLL_MILLIS);
                    // close may have run during the wait, so closed is checked again before
                    // anything is sent.
                    if (closed)
                        return;
                    for (int i = 0; i < outgoingPackets.size(); ++i)
                        packets.add((byte[]) outgoingPackets.elementAt(i));
                    // Copying and clearing under the same lock means no packet added in between
                    // can be cleared without having been copied.
                    outgoingPackets.removeAllElements();
                }
                exchange(packets);
            }
        } catch (Exception e) {
            // Once closed, failures are dropped; otherwise any exception, such as a failed
            // exchange or an interrupted wait, is reported and ends the thread.
            if (!closed)
                notifyError(e);
        } finally {
            McSession.logger.info("Exchange thread (H) #" + connectionId + " exiting.");
        }
    }

    private void onTunnelOpened() {
        if (notifyListener)
            listener.onConnected();
        // A stop requested while the first poll was in flight closes the tunnel instead of logging
        // in.
        if (stopRequested) {
            close();
            return;
        }
        startTimeoutTimer(10);
        sendPacket(McSession.buildLoginPacket(null, username, loginKey, keyIsPassword, session.symbolMapFile,
                session.reverseSymbolMapFile, session.appName, session.appVersion));
    }

    /**
     * Posts the packets and hands every block of the reply to the listener on the event queue.
     */
    private void exchange(List<byte[]> packets) throws IOException {
        // Each exchange opens its own connection, and the finally block disconnects it whether the
        // exchange returns or throws.
        HttpURLConnection http = (HttpURLConnection) new URL("http", defaultAddress, port, PATH).openConnection();
        try {
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setConnectTimeout(60000);
            http.setReadTimeout(60000);
            http.setRequestProperty(SESSION_HEADER, sessionToken);
            http.setRequestProperty("Content-Type", "application/octet-stream");
            byte[] body = encodeRequest(packets, session.authKey);
            // Fixed-length streaming sends a Content-Length header instead of chunking, and it
            // must be set before getOutputStream is called.
            http.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body);
            }
            // A status other than 200 throws, which ends the exchange thread through the catch in
            // runExchanges.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP tunnel answered " + http.getResponseCode() + " " + http.getResponseMessage());
            try (InputStream in = http.getInputStream()) {
                DataInputStream input = new DataInputStream(in);
                while (true) {
                    int length;
                    try {
                        length = input.readInt();
                    } catch (java.io.EOFException end) {
                        return;
                    }
                    // For example, 0x01000010 has a high byte set and is a compressed 16-byte
                    // block, while 0x00000010 is an uncompressed one.
                    final boolean compressed = (length & 0xFF000000) != 0;
                    length &= 0x00FFFFFF;
                    if (length > 200000)
                        throw new IOException("Received packet block size is too large (" + length + ").");
                    final byte[] content = new byte[length];
                    input.readFully(content);
                    // Each runnable captures its own content array, so blocks never share a
                    // buffer.
                    EventPoster.postToEventQueue(new Runnable() {
                        public void run() {
                            if (compressed)
                                forwardCompressedPacket(content);
                            else
                                forwardPacket(content);
                        }
                    });
                }
            }
        } finally {
            http.disconnect();
        }
    }

    /**
     * The request body: each packet as [int32 length][packet], the auth key written before the
     * login packet (code 7) when one is set.
     */
    static byte[] encodeRequest(List<byte[]> packets, String authKey) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        for (byte[] packet : packets) {
            // Only a non-empty packet starting with byte 7 gets the key, written before its length
            // prefix and so not counted in it; writeBytes keeps only each char's low byte.
            if (authKey != null && packet.length > 0 && packet[0] == 7)
                out.writeBytes(authKey);
            out.writeInt(packet.length);
            out.write(packet);
        }
        out.flush();
        return buffer.toByteArray();
    }
}
