/*
 * Most tests start a StasSessionServer over a DemoSession on a loopback port found by binding port
 * 0. They then log a raw STAS client in and send it StasOrder, StasOrderAmendment and
 * StasCancelOrder messages. Order infos reach the test through a listener on the shared
 * StasOrderInfo handler that keeps only those on this client's connection; await picks the next
 * one matching a state, a lot count and a price. The last test instead logs a JSession in, trades
 * through the hub and sends a fill correction. The @After method closes the session, removes the
 * listener, and then closes the client and the server.
 */
package com.peltalor.stas.sessionServer;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.peltalor.api.AuthRequest;
import com.peltalor.api.Fill;
import com.peltalor.api.Order;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Position;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.demo.DemoSession;
import com.peltalor.api.japi.JSession;
import com.peltalor.stas.ClientConnection;
import com.peltalor.stas.ConnectionState;
import com.peltalor.stas.StasCancelOrder;
import com.peltalor.stas.StasClientSocketConnection;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasConnectionListener;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasOrder;
import com.peltalor.stas.StasOrderAmendment;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.stas.StasOrderType;
import com.peltalor.stas.StasSide;
import com.peltalor.util.HostAddress;
import com.peltalor.util.logging.LogFiles;

/**
 * A STAS client places (under its own order id), amends and cancels an order through the session
 * server over loopback; the server routes each request to the demo session's order manager and
 * broadcasts the order's states. A JSession logs in to the hub and trades through it, and takes
 * the host's correction of a fill.
 */
public class StasSessionServerOrdersTest {

    /**
     * Holds the infos on this test's client connection, in the order they arrive.
     */
    private final BlockingQueue<StasOrderInfo> infos = new LinkedBlockingQueue<StasOrderInfo>();
    private StasSessionServer server;
    private StasClientSocketConnection client;
    /**
     * Kept so that stop can remove it from the static MESSAGE_HANDLER; left there, it would keep
     * receiving infos in later tests.
     */
    private StasMessageListener<StasOrderInfo> infoListener;
    private JSession session;

    @Rule
    public TemporaryFolder logs = new TemporaryFolder();

    @After
    public void stop() {
        if (session != null) {
            session.close();
        }
        StasOrderInfo.MESSAGE_HANDLER.removeListener(infoListener);
        if (client != null) {
            client.close();
        }
        if (server != null) {
            server.dispose();
        }
    }

    /** The next state the server reports for the order that has the given state, lots and price. */
    private StasOrderInfo await(int state, int lots, String price) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            StasOrderInfo i = infos.poll(100, TimeUnit.MILLISECONDS);
            // All three fields must match, and a non-matching info is dropped, so earlier states
            // of the same order are skipped. price is never null here, since equals is called on
            // it.
            if (i != null && i.getOrderState() == state && i.getLots() == lots && price.equals(i.getPrice())) {
                return i;
            }
        }
        throw new AssertionError("no order info with state " + state + ", " + lots + " lots at " + price);
    }

    /** Starts a hub over a demo session on a free loopback port; returns the port. */
    private int startServer() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free loopback port. The socket is closed at once
        // so that the server can bind the same port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        server = new StasSessionServer(new DemoSession(), port);
        server.startServer();
        // Probes up to 200 times at 10 ms each, about two seconds, and returns the port either
        // way.
        for (int i = 0; i < 200 && !listening(port); i++) {
            Thread.sleep(10);
        }
        return port;
    }

    private static boolean listening(int port) {
        // A successful connect shows that the server is accepting; try-with-resources closes the
        // probe straight away.
        try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts the hub and logs a STAS client in, whose order infos go to {@code infos}. */
    private void logIn() throws Exception {
        logIn(false);
    }

    /** As {@link #logIn()}, as a broker client when brokerClient is set. */
    private void logIn(boolean brokerClient) throws Exception {
        int port = startServer();
        infoListener = new StasMessageListener<StasOrderInfo>() {
            public void newObject(StasOrderInfo info, StasConnection c) {
                // Every connection's infos pass through the shared handler, so only those on this
                // test's client are queued.
                if (c == client) {
                    infos.add(info);
                }
            }
        };
        // The listener is registered before the client starts, so infos sent right after login are
        // not missed.
        StasOrderInfo.MESSAGE_HANDLER.addListener(infoListener);
        HostAddress host = new HostAddress(InetAddress.getLoopbackAddress(), port);
        client = new StasClientSocketConnection(null, new StasConnectionListener() {
            public void stasConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
            }

            public void messagesReceived(int count) {
            }
        }, Arrays.asList(host), false, false, 2000, 2000, 0);
        client.start();
        // The eighth argument marks the login as a broker client; the rest are passed as given.
        client.login("DEMO", "pw", null, "test", "1.0", "J:1.0", null, brokerClient, 0, "en", "m", "a");
    }

    @Test
    public void newAmendAndCancelAreRoutedToTheSession() throws Exception {
        logIn();
        StasOrder order = new StasOrder();
        // C1 is the client's own order id, and the test expects the server's infos to carry it.
        order.init("C1", "DEMO", "DEMO1", "Limit", "XDEM", "IDX", "MAR27", StasSide.BUY, null, null);
        order.setPrice("3999.00");
        order.setLots(5);
        client.send(order);
        // Waits for WORKING with 5 lots at 3999.00 and checks that the info carries C1.
        String id = await(OrderData.WORKING_STATE, 5, "3999.00").getOrderId();
        assertEquals("the client's order id", "C1", id);

        StasOrderAmendment amend = new StasOrderAmendment();
        // The amendment names the order by the id from the info and asks for 4 lots at 3999.25.
        amend.init(id, null, "DEMO", "DEMO1", null, null);
        amend.setPrice("3999.25");
        amend.setLots(4);
        client.send(amend);
        // After the amendment the order stays WORKING, with the new lots and price under the same
        // id.
        assertEquals(id, await(OrderData.WORKING_STATE, 4, "3999.25").getOrderId());

        StasCancelOrder cancel = new StasCancelOrder();
        cancel.init(id, "DEMO", null);
        client.send(cancel);
        // The CANCELLED info still holds the amended 4 lots at 3999.25.
        assertEquals(id, await(OrderData.CANCELLED_STATE, 4, "3999.25").getOrderId());
    }

    @Test
    public void aBrokerClientSeesOrdersFromTheBrokersSide() throws Exception {
        logIn(true);
        StasOrder order = new StasOrder();
        order.init("C3", "DEMO", "DEMO1", "Limit", "XDEM", "IDX", "MAR27", StasSide.BUY, null, null);
        order.setPrice("3999.00");
        order.setLots(5);
        client.send(order);
        // The order was sent as a BUY, yet the info for a broker client reports SELL.
        assertEquals(StasSide.SELL, await(OrderData.WORKING_STATE, 5, "3999.00").getSide());
    }

    @Test
    public void aBrokerClientGetsTheNormalOrderTypes() throws Exception {
        BlockingQueue<Integer> typeIds = new LinkedBlockingQueue<Integer>();
        // Registered before logIn so that the order types sent during login are caught.
        StasMessageListener<StasOrderType> typeListener = new StasMessageListener<StasOrderType>() {
            public void newObject(StasOrderType type, StasConnection c) {
                if (c == client) {
                    typeIds.add(type.getOrderTypeId());
                }
            }
        };
        StasOrderType.MESSAGE_HANDLER.addListener(typeListener);
        try {
            logIn(true);
            // Waits up to five seconds for the first type, then up to one second for each next
            // one, until id 2 arrives or the queue stays empty. A null result fails the assertion.
            Integer id = typeIds.poll(5, TimeUnit.SECONDS);
            while (id != null && id != 2) {
                id = typeIds.poll(1, TimeUnit.SECONDS);
            }
            assertEquals("the Limit order type", Integer.valueOf(2), id);
        } finally {
            StasOrderType.MESSAGE_HANDLER.removeListener(typeListener);
        }
    }

    @Test
    public void anOrderForAnUnknownContractIsRejected() throws Exception {
        logIn();
        StasOrder order = new StasOrder();
        // DEC99 is not a contract the test expects the demo session to have, so the answer for C2
        // must be REJECTED.
        order.init("C2", "DEMO", "DEMO1", "Limit", "XDEM", "IDX", "DEC99", StasSide.BUY, null, null);
        order.setPrice("3999.00");
        order.setLots(5);
        client.send(order);
        // Takes the first info, whatever it is. A null fails the first assertion before
        // getOrderState is ever called.
        StasOrderInfo info = infos.poll(5, TimeUnit.SECONDS);
        assertEquals("an answer for C2", "C2", info == null ? null : info.getOrderId());
        assertEquals(OrderData.REJECTED_STATE, info.getOrderState());
    }

    @Test
    public void aJSessionLogsInThroughTheHubAndItsOrderWorks() throws Exception {
        // Only the hub is started here; no STAS client or info listener is made.
        int port = startServer();
        System.setProperty(LogFiles.LOG_DIRECTORY_SETTING, logs.getRoot().getPath());
        session = new JSession(false);
        AuthRequest login = new AuthRequest();
        login.userName = "DEMO";
        login.password = "pw";
        login.servers = Arrays.asList("socket://127.0.0.1:" + port);
        login.connectTimeout = 2000;
        login.responseTimeout = 2000;
        session.login(login, new HashMap());
        // Waits about five seconds at most for the download, then goes on either way.
        for (int i = 0; i < 500 && !session.isDownloadComplete(); i++) {
            Thread.sleep(10);
        }
        Tradable idx = session.getPriceSource().getTradable("XDEM/IDX/MAR27");
        TraderAccount account = session.getPriceSource().getTraderAccount("DEMO1");

        // the session has no order id yet: the order waits for the ids the hub hands out
        Order order = session.getOrderManager().placeOrder(new OrderSpecification(Side.BUY, idx, account,
                idx.getExchange().getOrderType(2), idx.getPriceFormat().parse("3999.00"), null, 2, false, 0, null, "j"));
        // Polls for about five seconds until the order is WORKING, then asserts the state.
        for (int i = 0; i < 500 && order.getStrategy().getOrderState() != OrderData.WORKING_STATE; i++) {
            Thread.sleep(10);
        }
        assertEquals(OrderData.WORKING_STATE, order.getStrategy().getOrderState());
        assertEquals(2, order.getStrategy().getLots());

        // another account sells 1 into it: the fill comes back through the hub
        session.getOrderManager().placeOrder(new OrderSpecification(Side.SELL, idx,
                session.getPriceSource().getTraderAccount("DEMO2"), idx.getExchange().getOrderType(2),
                idx.getPriceFormat().parse("3999.00"), null, 1, false, 0, null, "s"));
        // The Position is fetched once and read again inside the loop, so its bought lots are
        // expected to change in place, from 0 to 1.
        Position position = account.getPosition(idx);
        for (int i = 0; i < 500 && position.getBoughtLots() != 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, position.getBoughtLots());

        // the host corrects the fill to 2 lots: the order's fill and the position follow
        Fill first = (Fill) order.getFillModel().getElementAt(0);
        StasFill correction = new StasFill();
        // Trace: the correction keeps the fill id, the order's getPATSId, the side BUY and the
        // price 3999.00, and changes the lots from 1 to 2.
        correction.setFillId(first.getId());
        correction.setOrderId(order.getStrategy().getPATSId());
        correction.setSide(StasSide.BUY);
        correction.setLots(2);
        correction.setPrice("3999.00");
        // The correction goes out through ClientConnection.broadcast, not from the JSession, with
        // null as the second argument.
        ClientConnection.broadcast(correction, null);
        for (int i = 0; i < 500 && position.getBoughtLots() != 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, position.getBoughtLots());
        // Still one fill: the correction changes that fill's lots from 1 to 2 instead of adding a
        // second fill.
        assertEquals(1, order.getFillModel().getSize());
        assertEquals(2, ((Fill) order.getFillModel().getElementAt(0)).getLots());
    }
}
