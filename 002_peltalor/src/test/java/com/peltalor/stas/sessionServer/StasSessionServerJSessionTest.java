/*
 * Every test except the price-routing one calls start. start brings up a StasSessionServer over a
 * DemoSession quoted by a seeded DemoPriceFeed. It installs a validator that refuses 13-lot
 * orders, opens the fill listener and waits for the port to accept connections before a JSession
 * logs in as DEMO. A listener queues the session's events so that awaitEvent can pick them out by
 * type, while waitFor polls a condition for about five seconds. The @After method closes the
 * session, then the feed, then the server, skipping any that was never made.
 */
package com.peltalor.stas.sessionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.peltalor.api.AuthRequest;
import com.peltalor.api.Fill;
import com.peltalor.api.LoginStateEvent;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.OrderValidator;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.api.SessionListener;
import com.peltalor.api.Side;
import com.peltalor.api.Strategy;
import com.peltalor.api.Tradable;
import com.peltalor.api.demo.DemoPriceFeed;
import com.peltalor.api.demo.DemoSession;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.JTradable;
import com.peltalor.koalasession.KoalaSession;
import com.peltalor.koalasession.SendFillCommand;
import com.peltalor.stas.ConnectionState;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasConnectionListener;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasPrice;
import com.peltalor.stas.StasPriceSubscription;
import com.peltalor.util.logging.LogFiles;

/**
 * A JSession logged in to the hub (in-process, on a free loopback port, over a demo session
 * quoted by the demo feed): prices, order states and refusals, stops, strategies, the control
 * port's fills, unlocking and a password change at login.
 */
public class StasSessionServerJSessionTest {

    /**
     * Filled by the session listener and drained by awaitEvent. awaitEvent drops the events of
     * other types it passes over.
     */
    private final BlockingQueue<LoginStateEvent> events = new LinkedBlockingQueue<LoginStateEvent>();
    private StasSessionServer server;
    private DemoPriceFeed feed;
    private JSession session;
    /**
     * Kept so that tests can open a second connection to the same hub after login, or log in
     * again.
     */
    private int port;

    @Rule
    public TemporaryFolder logs = new TemporaryFolder();

    @After
    public void stop() {
        if (session != null) {
            session.close();
        }
        if (feed != null) {
            feed.disconnect();
        }
        if (server != null) {
            server.dispose();
        }
    }

    /** The hub over a quoted demo session that refuses 13 lots (as its main does), and a client. */
    private void start(String newPassword) throws Exception {
        port = LocalDemoHub.freePort();
        DemoSession demo = new DemoSession();
        // The feed's Random is seeded with 1, so every run is driven by the same random sequence.
        feed = new DemoPriceFeed(demo.getMarketManager(), new Random(1), 50);
        demo.setPriceFeed(feed);
        feed.start();
        server = new StasSessionServer(demo, port);
        // The validator's text for a 13-lot order becomes the rejection reason the client sees. A
        // null answer lets the order through, as the orders of other sizes in these tests show.
        server.setOrderValidator(new OrderValidator() {
            public String validateNewOrderRequest(OrderSpecification request) {
                return request.getLots() == 13 ? "13 is my unlucky number" : null;
            }

            public String validateAmendRequest(Order order, OrderData origData, OrderAmendment amendments) {
                return null;
            }

            public void orderUpdate(Order order, OrderData data) {
            }

            public void fillReceived(Fill fill) {
            }
        });
        // The fill listener is opened before the server starts; aControlPortFillReachesTheClient
        // later sends its fill to this port.
        server.listenForFills();
        server.startServer();
        // The client logs in only once the port accepts a connection.
        LocalDemoHub.awaitListening(port);

        // The property is set before the JSession is constructed, so the session's logs go under
        // the temporary folder.
        System.setProperty(LogFiles.LOG_DIRECTORY_SETTING, logs.getRoot().getPath());
        session = new JSession(false);
        session.setPriceFeed(new SDemoPriceFeedFactory().getPriceFeed());
        session.addSessionListener(new SessionListener() {
            public void stateChanged(LoginStateEvent evt) {
                events.add(evt);
            }

            public void forcedLogout(String reason) {
            }
        });
        AuthRequest login = new AuthRequest();
        login.userName = "DEMO";
        login.password = "pw";
        // The value is null for a plain login. The password tests pass a new password here for the
        // hub to accept or refuse.
        login.newPassword = newPassword;
        login.servers = Arrays.asList("socket://127.0.0.1:" + port);
        login.connectTimeout = 2;
        login.responseTimeout = 2;
        // Callers wait afterwards, either for isConnectedAndReady or for a session event.
        session.login(login, new HashMap());
    }

    private void login() throws Exception {
        start(null);
        waitFor(() -> session.isConnectedAndReady());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 500 times with 10 ms sleeps, about five seconds, and stops as soon as the
        // condition holds. The condition is checked once more for the assertion, so a success on
        // the last try still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The next session event of the given type. */
    private LoginStateEvent awaitEvent(int type) throws InterruptedException {
        // The deadline is five seconds. Each poll waits at most 100 ms, so the deadline is
        // rechecked at least ten times a second.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            LoginStateEvent e = events.poll(100, TimeUnit.MILLISECONDS);
            if (e != null && e.getType() == type) {
                return e;
            }
        }
        throw new AssertionError("no session event of type " + type);
    }

    private Tradable tradable(String id) {
        // Looks the tradable up by an id such as XDEM/IDX/MAR27 on the session's price source.
        return session.getPriceSource().getTradable(id);
    }

    /**
     * typeId is the exchange's order type number. A null price string gives a null price, which
     * the tests pair with type 1 for orders that fill at once. Any other string is parsed with the
     * tradable's own price format.
     */
    private Order place(Side side, String tradable, int typeId, String price, int lots, String account)
            throws Exception {
        Tradable t = tradable(tradable);
        return session.getOrderManager().placeOrder(new OrderSpecification(side, t,
                session.getPriceSource().getTraderAccount(account), t.getExchange().getOrderType(typeId),
                price == null ? null : t.getPriceFormat().parse(price), null, lots, false, 0, null, "t"));
    }

    private static void awaitState(Order order, int state) throws InterruptedException {
        // Waits for the order's strategy to reach the given state, failing after about five
        // seconds.
        waitFor(() -> order.getStrategy().getOrderState() == state);
    }

    @Test
    public void pricesOfTwoTradablesReachTheirListeners() throws Exception {
        login();
        AtomicInteger idx = new AtomicInteger();
        AtomicInteger oil = new AtomicInteger();
        // The cast gives the lambda PriceChangeListener as its target type.
        tradable("XDEM/IDX/MAR27").subscribePrices((PriceChangeListener) e -> idx.incrementAndGet());
        tradable("XDEM/OIL/FEB27").subscribePrices((PriceChangeListener) e -> oil.incrementAndGet());
        // Waits until both tradables have been updated and OIL has a price at index 1.
        waitFor(() -> idx.get() > 0 && oil.get() > 0 && tradable("XDEM/OIL/FEB27").getPrice(1) != null);
        // For OIL, the price at index 1 must be above the price at index 0.
        assertTrue(tradable("XDEM/OIL/FEB27").getPrice(1).getValue() > tradable("XDEM/OIL/FEB27").getPrice(0).getValue());
    }

    /** A client's connection that keeps the commodities of the prices it is sent. */
    private static final class PriceSink implements StasConnection {
        final List<String> prices = new ArrayList<String>();

        public void send(StasMessage message) {
            prices.add(((StasPrice) message).getCommodityName());
        }

        public void close() {
        }

        public ConnectionState getState() {
            return ConnectionState.CONNECTED;
        }

        public void addConnectionListener(StasConnectionListener listener) {
        }

        public void setDispatching(boolean dispatching) {
        }
    }

    /**
     * A subscribe request (true) or an unsubscribe request (false) for one XDEM contract.
     */
    private static StasPriceSubscription subscription(String commodity, String date, boolean subscribe) {
        StasPriceSubscription s = new StasPriceSubscription();
        s.setExchangeName("XDEM");
        s.setCommodityName(commodity);
        s.setContractDate(date);
        s.setSubscribe(subscribe);
        return s;
    }

    @Test
    public void pricesGoOnlyToTheClientsThatSubscribedThem() throws Exception {
        DemoSession demo = new DemoSession();
        // startServer is not called here; the router's handler is called directly instead.
        server = new StasSessionServer(demo, LocalDemoHub.freePort());
        PriceRouter router = new PriceRouter(server);
        // Taking the router off the shared subscription handler leaves the four direct calls below
        // as the only subscriptions it receives.
        StasPriceSubscription.MESSAGE_HANDLER.removeListener(router);
        PriceSink a = new PriceSink();
        PriceSink b = new PriceSink();
        // Client a subscribes to IDX MAR27. Client b subscribes to it, unsubscribes, then
        // subscribes to OIL FEB27 only.
        router.handleSubscribe(subscription("IDX", "MAR27", true), a);
        router.handleSubscribe(subscription("IDX", "MAR27", true), b);
        router.handleSubscribe(subscription("IDX", "MAR27", false), b);
        router.handleSubscribe(subscription("OIL", "FEB27", true), b);
        ((JTradable) demo.getPriceSource().getTradable("XDEM/IDX/MAR27")).publishField("4000.00", 1, 0, new Date());
        // The one IDX price published reaches a alone, and b, now subscribed to OIL only, receives
        // nothing.
        assertEquals(Arrays.asList("IDX"), a.prices);
        assertEquals(Arrays.asList(), b.prices);
    }

    @Test
    public void highAndLowFollowTheTradesPastThem() throws Exception {
        login();
        Tradable t = tradable("XDEM/IDX/MAR27");
        t.subscribePrices((PriceChangeListener) e -> {});
        waitFor(() -> t.getPrice(0) != null && t.getPrice(1) != null);
        feed.disconnect(); // the quotes stand still: a buy takes the offer, a sell the bid below it
        // A one-lot buy of type 1 with no price fills at once.
        awaitState(place(Side.BUY, "XDEM/IDX/MAR27", 1, null, 1, "DEMO1"), OrderData.FILLED_STATE);
        // Trace: the buy trades at one price, so the prices at indices 2 and 3 both equal the
        // price at index 5. The sell then trades at the lower bid, which moves index 3 to the new
        // index-5 price while index 2 keeps the first trade's price.
        waitFor(() -> t.getPrice(2) != null && t.getPrice(3) != null);
        String offer = t.getPrice(5).getPriceString();
        assertEquals(offer, t.getPrice(2).getPriceString());
        assertEquals(offer, t.getPrice(3).getPriceString());
        awaitState(place(Side.SELL, "XDEM/IDX/MAR27", 1, null, 1, "DEMO1"), OrderData.FILLED_STATE);
        // Waits until index 3 has moved away from the first trade's price.
        waitFor(() -> !t.getPrice(3).getPriceString().equals(offer));
        assertEquals(t.getPrice(5).getPriceString(), t.getPrice(3).getPriceString());
        assertEquals(offer, t.getPrice(2).getPriceString());
    }

    @Test
    public void aFilledOrderComesBackFilledAndMovesThePosition() throws Exception {
        login();
        // Buys 2 lots with type 1 and no price. The strategy ends FILLED and completed, and the
        // DEMO1 position reaches 2 bought lots once the update arrives.
        Order order = place(Side.BUY, "XDEM/IDX/MAR27", 1, null, 2, "DEMO1");
        awaitState(order, OrderData.FILLED_STATE);
        assertTrue(order.getStrategy().isCompleted());
        waitFor(() -> session.getPriceSource().getTraderAccount("DEMO1").getPosition(tradable("XDEM/IDX/MAR27"))
                .getBoughtLots() == 2);
    }

    @Test
    public void theHubsRefusalReachesTheClientAsARejection() throws Exception {
        login();
        // An order of 13 lots, type 2 at 3000.00, is refused by the hub's validator, and the
        // validator's text comes back as the strategy's reason.
        Order order = place(Side.BUY, "XDEM/IDX/MAR27", 2, "3000.00", 13, "DEMO1");
        awaitState(order, OrderData.REJECTED_STATE);
        assertEquals("13 is my unlucky number", order.getStrategy().getReason());
    }

    @Test
    public void aStopOrderRests() throws Exception {
        login();
        // Order type 3 on this exchange is a stop. A sell stop at 3000.00 stays WORKING instead of
        // filling or being rejected.
        OrderType stop = tradable("XDEM/IDX/MAR27").getExchange().getOrderType(3);
        assertTrue(stop.isStop());
        Order order = place(Side.SELL, "XDEM/IDX/MAR27", 3, "3000.00", 1, "DEMO1");
        awaitState(order, OrderData.WORKING_STATE);
    }

    @Test
    public void theHubAnswersTheStrategyOfTwoLegs() throws Exception {
        login();
        BlockingQueue<Strategy> created = new LinkedBlockingQueue<Strategy>();
        // Queues each strategy the gateway builds, so the test can wait up to five seconds for the
        // answer.
        session.getExchangeGateway().setStrategyListener(created::add);
        // Asks for a strategy of type 1 over two IDX contracts, MAR27 and JUN27. The answer must
        // have one sub-object per leg.
        session.getExchangeGateway().submitTradables(1, 0,
                new Tradable[] { tradable("XDEM/IDX/MAR27"), tradable("XDEM/IDX/JUN27") });
        Strategy spread = created.poll(5, TimeUnit.SECONDS);
        assertNotNull(spread);
        assertEquals(2, spread.getSubObjectCount());
        assertTrue(session.getExchangeGateway().isSupported(1));
    }

    @Test
    public void aControlPortFillReachesTheClient() throws Exception {
        login();
        // A 2-lot order of type 2 at 3000.00 rests as WORKING, so only the control port's fill can
        // complete it.
        Order order = place(Side.BUY, "XDEM/IDX/MAR27", 2, "3000.00", 2, "DEMO1");
        awaitState(order, OrderData.WORKING_STATE);
        // Connects to the hub's port and sends a fill of 2 lots at 3000.00 for the order's
        // getPATSId; the remaining arguments are passed as given.
        new KoalaSession("127.0.0.1", port).submit(new SendFillCommand("DEMO", 1, "", "1", "L", "A",
                order.getStrategy().getPATSId(), 2, "3000.00"));
        awaitState(order, OrderData.FILLED_STATE);
        waitFor(() -> session.getPriceSource().getTraderAccount("DEMO1").getPosition(tradable("XDEM/IDX/MAR27"))
                .getBoughtLots() == 2);
    }

    @Test
    public void unlockingWithTheLoginPasswordOnly() throws Exception {
        login();
        AuthRequest unlock = new AuthRequest();
        unlock.userName = "DEMO";
        unlock.password = "wrong";
        // unlockUser returns true even for a wrong password. The outcome arrives later as a
        // session event: type 6 carrying "Wrong password".
        assertTrue(session.unlockUser(unlock));
        assertEquals("Wrong password", awaitEvent(6).getMessage());
        unlock.password = "pw";
        session.unlockUser(unlock);
        // With the login password, the event of type 5 carries "1".
        assertEquals("1", awaitEvent(5).getMessage());
    }

    @Test
    public void aLoginAfterCloseHoldsTheNewUser() throws Exception {
        login();
        // The same JSession is closed and then logged in again as OTHER. The test waits until its
        // credentials hold a user id, which must be OTHER, not DEMO.
        session.close();
        AuthRequest other = new AuthRequest();
        other.userName = "OTHER";
        other.password = "pw";
        other.servers = Arrays.asList("socket://127.0.0.1:" + port);
        other.connectTimeout = 2;
        other.responseTimeout = 2;
        session.login(other, new HashMap());
        waitFor(() -> session.getCredentials() != null && session.getCredentials().getUserId() != null);
        assertEquals("OTHER", session.getCredentials().getUserId());
    }

    @Test
    public void aPasswordChangeAtLoginFollowsTheHubsRules() throws Exception {
        // "secret99" meets the hub's password rules, so the login still ends connected and ready.
        start("secret99");
        waitFor(() -> session.isConnectedAndReady());
    }

    @Test
    public void aNewPasswordAgainstTheHubsRulesIsRefused() throws Exception {
        // "short" breaks the rules, so an event of type 4 with a message arrives instead.
        start("short");
        assertNotNull(awaitEvent(4).getMessage());
    }
}
