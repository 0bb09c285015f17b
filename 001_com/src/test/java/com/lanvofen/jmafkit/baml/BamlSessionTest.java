/*
 * Tests BamlSession against a BamlBackEnd started once for the class on a local port, with state
 * kept in a temporary directory. LiveChartState is created over a proxy pad container whose
 * properties point the web services URL at that back end. Most tests go through await, which
 * registers a listener for a reply class, sends one request and waits up to ten seconds for the
 * reply of that request's id. Orders placed in one test stay in the shared back end. The later
 * tests install the session into LiveChartState and drive Swing pads and dialogs on the event
 * thread, reading their private fields through field.
 */
package com.lanvofen.jmafkit.baml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.equity.BamlEquityOrder;
import com.lanvofen.jmaf.baml.equity.BamlEquityOrderResponse;
import com.lanvofen.jmaf.baml.holdings.BamlHolding;
import com.lanvofen.jmaf.baml.holdings.BamlHoldingsData;
import com.lanvofen.jmaf.baml.orderstatus.BamlExtendOrderResult;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderDetailsData;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatus;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusData;
import com.lanvofen.jmaf.baml.orderstatus.BamlSessionType;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountActiveRecord;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountGroup;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlBalancesData;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAccountData;
import com.lanvofen.jmaf.baml.research.BamlResearchData;
import com.lanvofen.jmaf.baml.research.BamlResearchReport;
import com.lanvofen.jmaf.baml.tradingcommon.BamlEquityQuoteData;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.SessionInfoBean;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.cobrand.baml.BamlFactory;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;
import com.lanvofen.livecharts.cobrand.baml.orders.OrderDetailsViewDialog;
import com.lanvofen.livecharts.cobrand.baml.orders.OrdersPad;
import com.lanvofen.livecharts.cobrand.baml.orders.OrdersProperties;
import com.lanvofen.livecharts.cobrand.baml.orders.OrdersTableModel;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeActionType;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeDurationType;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeOrderType;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeTicketPad;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeTicketPanel;
import com.lanvofen.livecharts.common.SimpleFilterComboBox;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.FilterDisplay;
import com.lanvofen.util.struct.LCSessionProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.baml.BamlBackEnd;

/**
 * The BAML facets of BamlSession, each request answered by the BAML back end stand-in: replies
 * reach the listeners registered for their class with the id the request returned.
 */
public class BamlSessionTest {

    /**
     * Both fields are shared by all tests and set up once in start.
     */
    private static BamlBackEnd backEnd;
    private static BamlSession session;

    @BeforeClass
    public static void start() throws Exception {
        backEnd = new BamlBackEnd(null, Files.createTempDirectory("baml-state").toFile());
        // Starts on port 0 and reads the actual port back with getPort when building the URL.
        backEnd.start(0);
        final LCSessionProperties initial = new LCSessionProperties();
        final BamlFactory factory = new BamlFactory();
        initial.setProperty("baml.webservices.url", "http://127.0.0.1:" + backEnd.getPort() + "/baml");
        // Any no-argument method ending in Properties returns the one property set holding the
        // URL. Methods returning int or boolean get 0 or false, because a proxy returning null for
        // a primitive type throws a NullPointerException.
        LiveChartState.create((LCPadContainer) Proxy.newProxyInstance(LCPadContainer.class.getClassLoader(),
                new Class[]{LCPadContainer.class}, (proxy, method, args) ->
                        method.getName().endsWith("Properties") && method.getParameterCount() == 0 ? initial
                        : "getMonsoonFactory".equals(method.getName()) ? factory
                        : "getSymbolAutocompleteManager".equals(method.getName()) ? factory.getSymbolAutocompleteManager()
                        : method.getReturnType() == int.class ? Integer.valueOf(0)
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        SessionInfoBean bean = new SessionInfoBean();
        bean.setConnDefaultUrl("");
        session = new BamlSession(bean);
    }

    @AfterClass
    public static void stop() {
        // The session is disposed before its back end stops.
        session.dispose();
        backEnd.stop();
    }

    /** Registers for the reply class, sends, and waits for the reply of that request id. */
    private static <T extends BamlSoapResponseBean> T await(Class<T> type, java.util.function.IntSupplier request) throws Exception {
        // Replies are kept by request id so the one for this request can be picked out after the
        // wait.
        final Map<Integer, Object> replies = new ConcurrentHashMap<>();
        final CountDownLatch latch = new CountDownLatch(1);
        OpinionInfoListener listener = new OpinionInfoListener() {
            public void opinionInfoReceived(OpinionInfoEvent event) {
                replies.put(event.getRequestId(), event.getSource());
                latch.countDown();
            }
        };
        // The listener is registered before the request is sent, so a reply arriving at once is
        // not lost.
        session.addListener(listener, type);
        try {
            int id = request.getAsInt();
            assertTrue("no reply", latch.await(10, TimeUnit.SECONDS));
            // Returns the reply stored under the id the request call returned. The finally block
            // removes the listener so later requests of the same class do not reach it.
            return type.cast(replies.get(id));
        } finally {
            session.removeListener(listener, type);
        }
    }

    private static BamlAccount account(int index) throws Exception {
        // Each call asks for the portfolio again and takes the account at the given index.
        BamlPortfolioAccountData data = await(BamlPortfolioAccountData.class, () -> session.requestPortfolio(true));
        return data.getAccount(index);
    }

    /** A market buy for the day of the brokerage account (11). */
    private static BamlEquityOrder marketBuy(String symbol, int quantity) throws Exception {
        final BamlEquityOrder order = new BamlEquityOrder();
        order.setAccountItem(account(11));
        order.setSymbol(symbol);
        order.setEquityAction(BamlTradeActionType.buy);
        order.setOrderType(BamlTradeOrderType.market);
        order.setDuration(BamlTradeDurationType.day);
        order.setQuantity(quantity);
        return order;
    }

    @Test
    public void portfolioAndBalancesAreComputedFromPositionsAndCash() throws Exception {
        BamlPortfolioAccountData data = await(BamlPortfolioAccountData.class, () -> session.requestPortfolio(true));
        // The listing from the back end must not be an error reply.
        assertFalse(data.isErrorResponse());
        BamlAccount brokerage = data.getAccount(11);
        // 25000 cash + 200 IBM x 142.50 + 50 MSFT x 331.20 + 300 KO x 58.10
        assertEquals(87490.0, brokerage.getBalance(), 0.001);
        assertTrue(brokerage.supportsProductType(BamlProductType.EQUITY));
        // Group 1 holds two accounts, and its balance is asserted as the brokerage balance plus
        // that of the other account.
        BamlAccountGroup investments = data.getAccountGroup(1);
        assertEquals(2, investments.getAccounts().size());
        assertEquals(87490.0 + 26084.75, investments.getBalance(), 0.001);

        // Purchasing power is twice the 25000 cash, giving 50000.
        BamlBalancesData balances = await(BamlBalancesData.class, () -> session.requestBalances(brokerage, true));
        // a margin account buys for twice its cash
        assertEquals(50000.0, balances.getBrokerageAvailableFunds().getPurchasingPower(), 0.001);
    }

    @Test
    public void holdingsOfAGroupCarryValueAndGain() throws Exception {
        // Holdings are asked for group 2 of a fresh portfolio listing.
        BamlAccountGroup retirement = await(BamlPortfolioAccountData.class, () -> session.requestPortfolio(true)).getAccountGroup(2);
        BamlHoldingsData data = await(BamlHoldingsData.class, () -> session.fetchHoldings(retirement, null, false));
        assertEquals(2, data.getHoldingGroups().size());
        BamlHolding xom = (BamlHolding) data.getHoldingGroups().get(0);
        assertEquals("XOM", xom.getTickerSymbol());
        // The first of the two holdings: value is 120 × 104.30 = 12516, and the gain is 120 ×
        // (104.30 − 88.60) = 1884.
        assertEquals(120 * 104.30, xom.getValue(), 0.001);
        assertEquals(120 * (104.30 - 88.60), xom.getUnrealizedGainLossValue(), 0.001);
    }

    @Test
    public void ordersArePlacedListedCancelledAndExtended() throws Exception {
        final BamlAccount brokerage = account(11);
        // Quantity 0 makes the validation fail. The same order object is fixed and reused for
        // every later step of this test.
        final BamlEquityOrder order = marketBuy("IBM", 0);
        final CountDownLatch refused = new CountDownLatch(1);
        final BamlSoapResponseBean[] reply = new BamlSoapResponseBean[1];
        // validateOrder takes its listener directly, so the reply is caught here rather than
        // through await.
        session.validateOrder(order, new OpinionInfoListener() {
            public void opinionInfoReceived(OpinionInfoEvent event) {
                reply[0] = (BamlSoapResponseBean) event.getSource();
                refused.countDown();
            }
        });
        assertTrue(refused.await(10, TimeUnit.SECONDS));
        assertTrue(reply[0].isErrorResponse());
        assertEquals("Quantity must be greater than 0", reply[0].getErrorMessage());

        order.setQuantity(10);
        BamlEquityOrderResponse placed = await(BamlEquityOrderResponse.class, () -> session.placeOrder(order, null));
        assertFalse(placed.getErrorMessage(), placed.isErrorResponse());
        // The estimate is 10 × 142.50 = 1425 plus 14.95.
        assertEquals(1425.0 + 14.95, placed.getEstimatedTotalAmount(), 0.001);
        // The order index is the number used by the status lookup, the extend and the cancel
        // below.
        final int number = placed.getOrderIndex();

        BamlOrderStatus status = findOrder(number);
        assertEquals("Open", status.getStatusName());
        // the cancel/extend preview dialogs show the order's symbol this way
        assertEquals("IBM", BamlStandardActiveFieldFormater.formatRecordField(new BamlResearchReport(status), BamlStandardActiveFields.SYMBOL));
        BamlBalancesData balances = await(BamlBalancesData.class, () -> session.requestBalances(brokerage, true));
        // The open order's total comes off the cash before doubling: (25000 − 1439.95) × 2 =
        // 47120.10.
        assertEquals((25000 - 1439.95) * 2, balances.getBrokerageAvailableFunds().getPurchasingPower(), 0.001);

        // A day order cannot be extended, so the back end answers with an error reply.
        BamlExtendOrderResult dayOrder = await(BamlExtendOrderResult.class, () -> session.extendOrder(number, "E" + number, null));
        assertTrue(dayOrder.isErrorResponse());

        BamlOrderDetailsData cancelled = await(BamlOrderDetailsData.class, () -> session.cancelOrder(number, "E" + number, BamlProductType.EQUITY));
        assertEquals("Cancelled", cancelled.getOrderDetails().getStatusName());
        // The cancellation shows both in the cancel reply and in a new status listing.
        assertEquals("Cancelled", findOrder(number).getStatusName());

        order.setDuration(BamlTradeDurationType.gooduntilcanceled);
        order.setOrderType(BamlTradeOrderType.limit);
        order.setPrice(130.0);
        // A good-until-cancelled limit order at 130 is placed so that the extend can succeed.
        final int gtc = await(BamlEquityOrderResponse.class, () -> session.placeOrder(order, null)).getOrderIndex();
        BamlExtendOrderResult extended = await(BamlExtendOrderResult.class, () -> session.extendOrder(gtc, "E" + gtc, null));
        assertFalse(extended.getErrorMessage(), extended.isErrorResponse());
        assertNotNull(extended.getExtendDateTime());
    }

    private static BamlOrderStatus findOrder(int number) throws Exception {
        // Lists the statuses of account 11 for every product and session type, then searches them
        // by unique index.
        BamlOrderStatusData data = await(BamlOrderStatusData.class,
                () -> session.requestOrderStatuses("11", BamlProductType.ALL, BamlSessionType.ALL, true));
        for (Object o : data.getOrderStatuses()) {
            if (((BamlOrderStatus) o).getUniqueIndex() == number) {
                return (BamlOrderStatus) o;
            }
        }
        // An order number missing from the listing fails the test.
        throw new AssertionError("order " + number + " not listed");
    }

    @Test
    public void researchCountsTheReportsOfTheSymbol() throws Exception {
        BamlResearchData data = await(BamlResearchData.class, () -> session.queryResearchCount("IBM", 1, true));
        assertEquals(3, data.getResearchResults().size());
        // Three reports are listed, and the test checks the provider text of the first one.
        assertEquals("BofA Global Research", ((BamlResearchReport) data.getResearchResults().get(0)).getProvider());
    }

    @Test
    public void anAccountRecordKeepsItsBalancesWhenABalanceFieldIsRead() throws Exception {
        // The record reads its session from LiveChartState, so the test session is installed
        // first.
        LiveChartState.getInstance().setSession(session);
        BamlAccountActiveRecord record = new BamlAccountActiveRecord(account(11));
        try {
            record.fetchBalances(true);
            // fetchBalances answers asynchronously; the loop polls every 100 ms, for up to 10
            // seconds.
            for (int i = 0; i < 100 && record.getBalancesData() == null; i++) {
                Thread.sleep(100);
            }
            assertNotNull("no balances", record.getBalancesData());
            // After a further pause, reading a balance field must return null and still leave the
            // fetched balances data in place.
            Thread.sleep(2100);
            assertNull(record.getFieldValue(BamlStandardActiveFields.balancePurchasingPower));
            assertNotNull(record.getBalancesData());
        } finally {
            record.dispose();
        }
    }

    @Test
    public void amendingAnOrderFromItsStatusLeavesItOpen() throws Exception {
        LiveChartState.getInstance().setSession(session);
        final BamlEquityOrder order = marketBuy("IBM", 5);
        final int number = await(BamlEquityOrderResponse.class, () -> session.placeOrder(order, null)).getOrderIndex();
        final BamlOrderStatus status = findOrder(number);
        // The trade ticket pad is a singleton, disposed in finally so later tests get a new one.
        BamlTradeTicketPad pad = BamlTradeTicketPad.getInstance(new LCSessionProperties());
        try {
            // Swing work runs on the event thread through invokeAndWait, and the second of waiting
            // lets any request from the amend reach the back end.
            javax.swing.SwingUtilities.invokeAndWait(() -> pad.loadOrderForAmend(status));
            Thread.sleep(1000);
            // Loading an order for amending must not cancel or change it on the back end.
            assertEquals("Open", findOrder(number).getStatusName());
        } finally {
            javax.swing.SwingUtilities.invokeAndWait(BamlTradeTicketPad::disposeInstance);
        }
    }

    @Test
    public void choosingAFundOnTheMutualFundFormAsksForItsQuote() throws Exception {
        LiveChartState.getInstance().setSession(session);
        // Quotes are kept by symbol so the test can check the one for the chosen fund.
        final Map<String, Object> quotes = new ConcurrentHashMap<>();
        final CountDownLatch quoted = new CountDownLatch(1);
        OpinionInfoListener listener = new OpinionInfoListener() {
            public void opinionInfoReceived(OpinionInfoEvent event) {
                quotes.put(((BamlEquityQuoteData) event.getSource()).getSymbol(), event.getSource());
                quoted.countDown();
            }
        };
        session.addListener(listener, BamlEquityQuoteData.class);
        BamlTradeTicketPad pad = BamlTradeTicketPad.getInstance(new LCSessionProperties());
        try {
            // The panel is read from the pad's private field panel4 through reflection.
            final BamlTradeTicketPanel panel = (BamlTradeTicketPanel) field(pad, "panel4");
            // Only the symbol is set on the mutual fund form, and the quote reply must follow from
            // that alone.
            javax.swing.SwingUtilities.invokeAndWait(() -> panel.findTradeForm(BamlProductType.MUTUAL_FUND).setSymbol("VFIAX"));
            assertTrue("no quote asked for", quoted.await(10, TimeUnit.SECONDS));
            assertNotNull(quotes.get("VFIAX"));
        } finally {
            session.removeListener(listener, BamlEquityQuoteData.class);
            javax.swing.SwingUtilities.invokeAndWait(BamlTradeTicketPad::disposeInstance);
        }
    }

    @Test
    public void ordersPadListsOnlyTheOrdersOfTheSecurityChosenInItsCombo() throws Exception {
        LiveChartState.getInstance().setSession(session);
        final BamlEquityOrder order = marketBuy("IBM", 1);
        // The same order object is placed twice, the second time with a different symbol, so the
        // account has orders for two securities.
        await(BamlEquityOrderResponse.class, () -> session.placeOrder(order, null));
        order.setSymbol("MSFT");
        await(BamlEquityOrderResponse.class, () -> session.placeOrder(order, null));
        final BamlAccountManager manager = BamlAccountManager.getInstance();
        // Polls for up to 10 seconds until the account manager has its data, since the pad takes
        // account 11 from it.
        for (int i = 0; i < 100 && !manager.isRequiredDataCollected(); i++) {
            Thread.sleep(100);
        }
        final OrdersPad[] pad = new OrdersPad[1];
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            // The pad is built and given its account on the event thread.
            pad[0] = new OrdersPad(LiveChartState.getInstance(), new LCSessionProperties());
            pad[0].setAccountItem(manager.getAccount(11));
        });
        final OrdersTableModel rows = (OrdersTableModel) field(pad[0], "ordersTableModel");
        final SimpleFilterComboBox securities = (SimpleFilterComboBox) field(pad[0], "securityFilter");
        try {
            // Waits up to 10 seconds for the first rows before the security filter is set.
            for (int i = 0; i < 100 && rows.getRowCount() == 0; i++) {
                Thread.sleep(100);
            }
            // The combo must offer a filter for the second security ordered above.
            final FilterDisplay msft = FilterDisplay.findById(securities.getFilters(), "MSFT");
            assertNotNull("MSFT not offered", msft);
            javax.swing.SwingUtilities.invokeAndWait(() -> securities.setSelectedItem(msft));
            // At least one row must remain, so the check that follows cannot pass on an empty
            // table.
            assertTrue(rows.getRowCount() > 0);
            for (int row = 0; row < rows.getRowCount(); row++) {
                assertEquals("MSFT", ((BamlResearchReport) rows.getRecord(row)).getOrderStatus().getSecuritySymbol());
            }
        } finally {
            javax.swing.SwingUtilities.invokeAndWait(pad[0]::dispose);
        }
    }

    @Test
    public void orderDetailsDialogEnablesItsCancelButtonWhenTheDetailsArrive() throws Exception {
        LiveChartState.getInstance().setSession(session);
        final BamlEquityOrder order = marketBuy("IBM", 2);
        final int number = await(BamlEquityOrderResponse.class, () -> session.placeOrder(order, null)).getOrderIndex();
        // The dialog is built from the status of an order just placed, wrapped as a research
        // report.
        final BamlResearchReport report = new BamlResearchReport(findOrder(number));
        final OrderDetailsViewDialog[] dialog = new OrderDetailsViewDialog[1];
        javax.swing.SwingUtilities.invokeAndWait(() -> dialog[0] = new OrderDetailsViewDialog(new OrdersProperties(), report));
        try {
            final javax.swing.JButton cancel = (javax.swing.JButton) field(dialog[0], "cancelButton");
            // Polls every 100 ms, for up to 10 seconds, until the cancel button becomes enabled.
            for (int i = 0; i < 100 && !cancel.isEnabled(); i++) {
                Thread.sleep(100);
            }
            assertTrue("cancel still disabled", cancel.isEnabled());
        } finally {
            javax.swing.SwingUtilities.invokeAndWait(dialog[0]::dispose);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found. setAccessible lets private fields be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
