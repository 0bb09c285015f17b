/*
 * Builds an in-process hub in the order it needs. It picks a free loopback port, starts a demo
 * session with a seeded demo price feed, and creates the server with fill listening. It then
 * starts the server and waits until the port accepts connections before a JSession logs in as
 * DEMO. The constructor then polls up to 500 × 10 ms = 5 s for the session's download to complete,
 * and does not fail if it never does. dispose releases the parts in reverse order: session, then
 * feed, then server.
 */
package com.peltalor.stas.sessionServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import com.peltalor.api.AuthRequest;
import com.peltalor.api.demo.DemoPriceFeed;
import com.peltalor.api.demo.DemoSession;
import com.peltalor.api.japi.JSession;

/**
 * A hub over the demo session (demo price feed, control port for fills) on a free loopback port,
 * and a JSession of user DEMO logged in to it with the hub's price feed.
 */
public final class LocalDemoHub {

    public final StasSessionServer server;
    public final DemoPriceFeed feed;
    public final JSession session;
    public final int port;

    public LocalDemoHub() throws Exception {
        port = freePort();
        DemoSession demo = new DemoSession();
        // The feed is seeded with 1 so its random price sequence is the same on every run.
        feed = new DemoPriceFeed(demo.getMarketManager(), new Random(1), 50);
        demo.setPriceFeed(feed);
        feed.start();
        server = new StasSessionServer(demo, port);
        server.listenForFills();
        server.startServer();
        awaitListening(port);
        session = new JSession(false);
        session.setPriceFeed(new SDemoPriceFeedFactory().getPriceFeed());
        AuthRequest login = new AuthRequest();
        login.userName = "DEMO";
        login.password = "pw";
        login.servers = Arrays.asList("socket://127.0.0.1:" + port);
        login.connectTimeout = 2;
        login.responseTimeout = 10;
        session.login(login, new HashMap());
        for (int i = 0; i < 500 && !session.isDownloadComplete(); i++)
            Thread.sleep(10);
    }

    /** A free loopback port. */
    public static int freePort() throws IOException {
        // Binding to port 0 makes the system pick a free port. try-with-resources closes the
        // socket again before the number is returned, so the hub can bind to it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return free.getLocalPort();
        }
    }

    /** Waits (up to 2 s) until a server listens on the loopback port. */
    public static void awaitListening(int port) throws InterruptedException {
        // Polls 200 × 10 ms = 2 s and returns quietly on timeout; the caller's later connect fails
        // instead.
        for (int i = 0; i < 200 && !listening(port); i++)
            Thread.sleep(10);
    }

    private static boolean listening(int port) {
        // A connect succeeds only while something accepts on the port. The probe closes at once,
        // so the server briefly sees a connection that sends nothing.
        try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void dispose() {
        session.close();
        feed.disconnect();
        server.dispose();
    }
}
