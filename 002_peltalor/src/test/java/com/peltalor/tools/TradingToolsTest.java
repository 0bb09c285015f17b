package com.peltalor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.peltalor.api.Order;
import com.peltalor.api.OrderData;
import com.peltalor.api.Tradable;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.settings.GUISettings;
import com.peltalor.stas.sessionServer.LocalDemoHub;
import com.peltalor.tools.conditional.ConditionalOrdersWindow;
import com.peltalor.tools.koala.KoalaFillWindow;
import com.peltalor.tools.position.PositionWindow;
import com.peltalor.tools.reflector.LadderWindow;
import com.peltalor.tools.replay.ReplayWindow;
import com.peltalor.tools.spread.SpreadWindow;
import com.peltalor.tools.ticker.TickerWindow;
import com.peltalor.tools.wholesale.CrossTicket;

/**
 * The trading tools on a session logged in to a hub over the demo market, used through their
 * windows as the desktop opens them.
 */
public class TradingToolsTest {

    private static LocalDemoHub hub;

    @BeforeClass
    public static void login() throws Exception {
        Preferences node = Preferences.userRoot().node("com/peltalor/test/tools");
        node.removeNode();
        GUISettings.setNode(Preferences.userRoot().node("com/peltalor/test/tools"), null);
        hub = new LocalDemoHub();
        SessionContext.getInstance().setSession(hub.session);
        SwingUtilities.invokeAndWait(() -> TradingTools.addTo(new JMenu(), null));
    }

    @AfterClass
    public static void logout() {
        hub.dispose();
        SessionContext.getInstance().setSession(null);
    }

    // ------------------------------------------------------------------ helpers

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    private static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<T>();
        AtomicReference<Exception> x = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                x.set(e);
            }
        });
        if (x.get() != null)
            throw x.get();
        return r.get();
    }

    private static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(all((Container) child, type));
        }
        return found;
    }

    /** The component after the label with the text. */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T field(Container c, String label) {
        for (JLabel l : all(c, JLabel.class))
            if (label.equals(l.getText())) {
                Container p = l.getParent();
                for (int i = 0; i < p.getComponentCount(); i++)
                    if (p.getComponent(i) == l)
                        return (T) p.getComponent(i + 1);
            }
        throw new AssertionError("no field " + label);
    }

    private static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    private static void type(JTextField f, String text) throws Exception {
        onEdt(() -> {
            f.setText(text);
            f.postActionEvent();
            return null;
        });
    }

    private static final java.util.Set<Window> answered = new java.util.HashSet<Window>();
    private static List<Window> shownBefore = new ArrayList<Window>();

    /**
     * Runs the action later on the event thread, waits for the dialog it opens (without an action:
     * the next dialog not answered yet), presses the dialog's button (without a button text: closes
     * the dialog) and returns the dialog's texts.
     */
    private static String ask(Runnable action, String buttonText) throws Exception {
        if (action != null)
            shownBefore = java.util.Arrays.asList(Window.getWindows());
        java.util.Set<Window> before = new java.util.HashSet<Window>(answered);
        before.addAll(shownBefore);
        if (action != null)
            SwingUtilities.invokeLater(action);
        AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
        await(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && !before.contains(w))
                    dialog.set((JDialog) w);
            return dialog.get() != null;
        });
        return onEdt(() -> {
            StringBuilder text = new StringBuilder();
            for (JOptionPane p : all(dialog.get().getContentPane(), JOptionPane.class))
                text.append(p.getMessage() instanceof Object[] ? java.util.Arrays.toString((Object[]) p.getMessage()) : p.getMessage());
            for (JLabel l : all(dialog.get().getContentPane(), JLabel.class))
                text.append(' ').append(l.getText());
            answered.add(dialog.get());
            if (buttonText == null)
                dialog.get().dispatchEvent(new java.awt.event.WindowEvent(dialog.get(), java.awt.event.WindowEvent.WINDOW_CLOSING));
            else
                button(dialog.get().getContentPane(), buttonText).doClick();
            return text.toString();
        });
    }

    private static List<Order> orders() {
        List<Order> list = new ArrayList<Order>();
        ListModel m = hub.session.getOrderManager().getAllOrders();
        for (int i = 0; i < m.getSize(); i++)
            list.add((Order) m.getElementAt(i));
        return list;
    }

    /** Waits for an order not among the ones before to be working, and returns it. */
    private static Order newWorkingOrder(List<Order> before) throws InterruptedException {
        AtomicReference<Order> found = new AtomicReference<Order>();
        await(() -> {
            for (Order o : orders())
                if (!before.contains(o) && o.getStrategy().getOrderState() == OrderData.WORKING_STATE)
                    found.set(o);
            return found.get() != null;
        });
        return found.get();
    }

    private static void click(JTable table, int row, int column, boolean right, boolean shift) throws Exception {
        onEdt(() -> {
            Rectangle r = table.getCellRect(row, column, true);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    (shift ? InputEvent.SHIFT_DOWN_MASK : 0) | (right ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK),
                    r.x + 2, r.y + 2, 1, false, right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
            return null;
        });
    }

    // ------------------------------------------------------------------ the tools

    /**
     * The ticket refuses an unknown contract and a limit order without price, places a limit order
     * that rests, stops a block order above the fat-finger limit and asks before a cross that a
     * better price in the market blocks.
     */
    @Test
    public void ticketPlacesOrdersThroughTheHandlerChain() throws Exception {
        CrossTicket ticket = onEdt(CrossTicket::open);
        Container c = ticket.getWindow().getContentPane();
        JTextField contract = field(c, "Contract");
        assertTrue(ask(() -> {
            contract.setText("XDEM/NOPE/MAR27");
            contract.postActionEvent();
        }, "OK").contains("Unknown contract: XDEM/NOPE/MAR27"));

        type(contract, "XDEM/IDX/MAR27");
        // "Close after trade" is the one box ticked at first: the ticket stays open
        onEdt(() -> {
            all(c, javax.swing.JCheckBox.class).stream().filter(AbstractButton::isSelected).forEach(b -> b.setSelected(false));
            return null;
        });
        Tradable idx = hub.session.getPriceSource().getTradable("XDEM/IDX/MAR27");
        await(() -> idx.getPrice(0) != null && idx.getPrice(1) != null);
        JTextField price = all(c, JTextField.class).stream().filter(f -> f.isEditable() && f != contract && f.getColumns() == 8)
                .findFirst().get();
        onEdt(() -> {
            price.setText("");
            return null;
        });
        AbstractButton trade = button(c, "Trade");
        assertTrue(ask(trade::doClick, "OK").contains("The order needs a price."));

        List<Order> before = orders();
        onEdt(() -> {
            price.setText("3900.00");
            return null;
        });
        assertTrue(ask(trade::doClick, "OK").contains("BUY 1"));
        newWorkingOrder(before);

        // a block order (the demo market's fat-finger type) of 600 lots meets the limit of 500: declined, nothing is sent
        javax.swing.JComboBox<?> type = field(c, "Type");
        javax.swing.JSpinner lots = all(c, javax.swing.JSpinner.class).get(0);
        onEdt(() -> {
            for (int i = 0; i < type.getItemCount(); i++)
                if ("Block".equals(((com.peltalor.api.OrderType) type.getItemAt(i)).getOrderType()))
                    type.setSelectedIndex(i);
            lots.setValue(600);
            return null;
        });
        assertTrue(ask(trade::doClick, "Cancel").contains("above the limit of 500"));
        Thread.sleep(300);
        assertEquals(before.size() + 1, orders().size());

        // a cross (limit type again) below the best bid: the bid in the market blocks it, the user is asked;
        // 200 ticks below, so the feed's walk of one tick each 50 ms cannot reach it while the test runs
        AbstractButton cross = button(c, "Cross");
        onEdt(() -> {
            type.setSelectedIndex(1);
            cross.setSelected(true);
            return null;
        });
        onEdt(() -> {
            lots.setValue(1);
            price.setText(idx.getPrice(0).offset(-200).getDisplayString());
            return null;
        });
        ask(trade::doClick, "OK");
        assertTrue(ask(null, "Cancel").contains("could not be executed"));
        Thread.sleep(300);
        assertEquals(before.size() + 1, orders().size());
        // the same question closed without an answer sends nothing either
        ask(trade::doClick, "OK");
        ask(null, null);
        Thread.sleep(300);
        assertEquals(before.size() + 1, orders().size());
        onEdt(() -> {
            ticket.closeTicket(false);
            return null;
        });
    }

    /** A closed ticket no longer follows the prices of its contract, which stays in the session. */
    @Test
    public void aClosedTicketStopsFollowingPrices() throws Exception {
        CrossTicket ticket = onEdt(CrossTicket::open);
        type(field(ticket.getWindow().getContentPane(), "Contract"), "XDEM/OIL/MAR27");
        JLabel bid = all(all(ticket, com.peltalor.generalgui.ui.comp.LivePricePanel.class).get(0), JLabel.class).get(0);
        onEdt(() -> {
            ticket.closeTicket(false);
            return null;
        });
        // after the refreshes that prices queued while the ticket was open
        onEdt(() -> {
            bid.setText("closed");
            return null;
        });
        ((com.peltalor.api.japi.JTradable) hub.session.getPriceSource().getTradable("XDEM/OIL/MAR27"))
                .publishField("70.00", 5, 0, new java.util.Date());
        onEdt(() -> null);
        assertEquals("closed", bid.getText());
    }

    /**
     * A click in the ladder's bid column rests a buy at the row's price, shown in the own-orders
     * column; a shift-click at two prices places a bracket, whose stop leg is on the demo market's
     * stop type, listed and cancelled in the conditional orders; a protected order gets its stop
     * when it fills.
     */
    @Test
    public void ladderRestsOrdersAndBracketsPlaceTheirStop() throws Exception {
        LadderWindow ladder = onEdt(LadderWindow::open);
        Window window = SwingUtilities.getWindowAncestor(ladder);
        type(field(ladder, "Contract"), "XDEM/IDX/MAR27");
        List<JTable> tables = all(ladder, JTable.class);
        JTable bids = tables.get(1);
        await(() -> {
            // read once: the ladder's timer rebuilds the rows on the event thread meanwhile
            Object cell = bids.getValueAt(3, 2);
            return cell != null && ((com.peltalor.tools.reflector.model.PriceCell) cell).getPrice() != null;
        });
        List<Order> before = orders();
        click(bids, 3, 1, false, false);
        Order order = newWorkingOrder(before);
        assertEquals(com.peltalor.api.Side.BUY, order.getSide());
        // the own-orders cell of the order's price shows its lot
        await(() -> {
            for (int r = 0; r < bids.getRowCount(); r++) {
                com.peltalor.tools.reflector.model.PriceCell p = (com.peltalor.tools.reflector.model.PriceCell) bids.getValueAt(r, 2);
                if (p != null && p.getPrice() != null && p.getPrice().getValue() == order.getStrategy().getPrice().getValue()) {
                    Component cell = bids.prepareRenderer(bids.getCellRenderer(r, 0), r, 0);
                    return "1".equals(((com.peltalor.swingext.grid.GridCellRenderer) cell).getText());
                }
            }
            return false;
        });

        ConditionalOrdersWindow conditional = onEdt(ConditionalOrdersWindow::open);
        click(bids, 5, 1, false, true);
        click(bids, 8, 1, false, true);
        await(() -> orders().stream().anyMatch(o -> o.getType().isStop() && o.getStrategy().getOrderState() == OrderData.WORKING_STATE));
        Order stop = orders().stream().filter(o -> o.getType().isStop() && !o.getStrategy().isCompleted()).findFirst().get();
        assertEquals(hub.session.getPriceSource().getTradable("XDEM/IDX/MAR27").getExchange().getOrderType(3), stop.getType());
        // the conditional orders window lists the bracket; cancelling it takes its legs off
        javax.swing.JList<?> list = all(conditional, javax.swing.JList.class).get(0);
        await(() -> list.getModel().getSize() == 1);
        onEdt(() -> {
            list.setSelectedIndex(0);
            button(conditional, "Cancel").doClick();
            return null;
        });
        await(() -> stop.getStrategy().isCompleted());

        // "Protect": the entry rests; when it fills, a sell stop on the stop type protects it
        onEdt(() -> {
            button(ladder, "Protect").doClick();
            return null;
        });
        List<Order> beforeProtect = orders();
        click(bids, 6, 1, false, false);
        newWorkingOrder(beforeProtect);
        AtomicReference<Order> entry = new AtomicReference<Order>();
        await(() -> {
            orders().stream().filter(o -> !beforeProtect.contains(o) && o.getType().getOrderTypeId() == 2).forEach(entry::set);
            return entry.get() != null && entry.get().getStrategy().getOrderState() == OrderData.WORKING_STATE;
        });
        new com.peltalor.koalasession.KoalaSession("127.0.0.1", hub.port).submit(new com.peltalor.koalasession.SendFillCommand("DEMO", 0, "",
                "1", "LOC", "TEST", entry.get().getStrategy().getPATSId(), 1, entry.get().getStrategy().getPrice().getDisplayString()));
        await(() -> orders().stream().anyMatch(o -> o.getType().isStop() && o.getSide() == com.peltalor.api.Side.SELL
                && o.getStrategy().getOrderState() == OrderData.WORKING_STATE));
        onEdt(() -> {
            window.dispose();
            SwingUtilities.getWindowAncestor(conditional).dispose();
            return null;
        });
    }

    private static Order place(String contract, String account, com.peltalor.api.Side side, int type, String price, int lots) throws Exception {
        Tradable t = hub.session.getPriceSource().getTradable(contract);
        Order o = hub.session.getOrderManager().placeOrder(new com.peltalor.api.OrderSpecification(side, t,
                hub.session.getPriceSource().getTraderAccount(account), t.getExchange().getOrderType(type),
                price == null ? null : t.getPriceFormat().parse(price), null, lots, false, 0, null, "test"));
        await(() -> o.getStrategy().getOrderState() != OrderData.QUEUED_STATE);
        return o;
    }

    /**
     * A Koala fill sent for a resting order through the hub's control port fills it, and the
     * position table shows the bought lot; lots left empty are refused by the injector.
     */
    @Test
    public void koalaFillShowsInThePositionTable() throws Exception {
        Order order = place("XDEM/OIL/FEB27", "DEMO2", com.peltalor.api.Side.BUY, 2, "60.00", 2);
        await(() -> order.getStrategy().getOrderState() == OrderData.WORKING_STATE);
        KoalaFillWindow koala = onEdt(KoalaFillWindow::open);
        JTextField lots = field(koala, "Lots");
        onEdt(() -> {
            ((javax.swing.JComboBox<?>) field(koala, "Working order")).setSelectedItem(order);
            lots.setText("");
            return null;
        });
        assertTrue(ask(button(koala, "Send fill")::doClick, "OK").contains("Enter the lots to fill."));
        onEdt(() -> {
            lots.setText("1");
            button(koala, "Send fill").doClick();
            return null;
        });
        await(() -> order.getStrategy().getFilledLots() == 1);
        onEdt(() -> {
            SwingUtilities.getWindowAncestor(koala).dispose();
            return null;
        });
        // the table shows every column with the contract's currency, which the hub's reference data must give
        org.junit.Assume.assumeNotNull(order.getTradable().getCurrency());
        PositionWindow positions = onEdt(PositionWindow::open);
        JTable table = all(positions, JTable.class).get(0);
        onEdt(() -> {
            ((javax.swing.JComboBox<?>) all(positions, javax.swing.JComboBox.class).get(0)).setSelectedIndex(1);
            return null;
        });
        String name = order.getTradable().getFullDisplayName();
        AtomicReference<Integer> row = new AtomicReference<Integer>();
        await(() -> {
            for (int r = 0; r < table.getRowCount(); r++)
                if (name.equals(table.getValueAt(r, 0)) && Integer.valueOf(1).equals(table.getValueAt(r, 2)))
                    row.set(r);
            return row.get() != null;
        });
        assertEquals("+1", table.getValueAt(row.get(), 1));
        assertEquals(0, table.getValueAt(row.get(), 3));
        onEdt(() -> {
            SwingUtilities.getWindowAncestor(positions).dispose();
            return null;
        });
    }

    /**
     * The ticker of a commodity shows the trades of its contracts; an unknown commodity is told.
     */
    @Test
    public void tickerShowsTheTradesOfACommodity() throws Exception {
        TickerWindow ticker = onEdt(TickerWindow::open);
        JTextField commodity = field(ticker, "Add commodity");
        assertTrue(ask(() -> {
            commodity.setText("XDEM/NONE");
            commodity.postActionEvent();
        }, "OK").contains("Unknown commodity: XDEM/NONE"));
        type(commodity, "XDEM/OIL");
        Thread.sleep(500);
        try {
            Order trade = place("XDEM/OIL/MAR27", "DEMO1", com.peltalor.api.Side.BUY, 1, null, 2);
            // the ticker counts trades by the total traded volume (quote 25) the hub must publish
            Thread.sleep(1000);
            org.junit.Assume.assumeNotNull(trade.getTradable().getQuote(25));
            JTable table = all(ticker, JTable.class).get(0);
            await(() -> table.getRowCount() > 0);
            assertTrue(String.valueOf(table.getValueAt(0, 1)).contains("OIL"));
        } finally {
            onEdt(() -> {
                SwingUtilities.getWindowAncestor(ticker).dispose();
                return null;
            });
        }
    }

    /**
     * The spread of the demo strategy's legs is created at the hub as an exchange strategy, its
     * legs are listed and, once both legs have traded, it is quoted from their last prices.
     */
    @Test
    public void spreadOfTwoLegsIsCreatedAndQuoted() throws Exception {
        SpreadWindow spread = onEdt(SpreadWindow::open);
        type(field(spread, "Buy"), "XDEM/IDX/MAR27");
        onEdt(() -> {
            ((JTextField) field(spread, "Sell")).setText("XDEM/IDX/JUN27");
            button(spread, "Create spread").doClick();
            return null;
        });
        JTable legs = all(spread, JTable.class).get(0);
        await(() -> legs.getRowCount() == 2);
        assertEquals("XDEM/IDX/JUN27", legs.getValueAt(1, 0));
        assertEquals(com.peltalor.api.Side.SELL, legs.getValueAt(1, 1));
        assertTrue(all(spread, JLabel.class).stream().anyMatch(l -> l.getText().contains("(exchange strategy)")));
        place("XDEM/IDX/MAR27", "DEMO2", com.peltalor.api.Side.BUY, 1, null, 1);
        place("XDEM/IDX/JUN27", "DEMO2", com.peltalor.api.Side.BUY, 1, null, 1);
        Tradable mar = hub.session.getPriceSource().getTradable("XDEM/IDX/MAR27");
        Tradable jun = hub.session.getPriceSource().getTradable("XDEM/IDX/JUN27");
        await(() -> mar.getPrice(5) != null && jun.getPrice(5) != null);
        String quote = mar.getPriceFormat().createPrice(mar.getPrice(5).getValue() - jun.getPrice(5).getValue(),
                com.peltalor.api.RoundingMode2.ROUND_NEAREST).getDisplayString();
        await(() -> all(spread, JLabel.class).stream().anyMatch(l -> l.getText().endsWith("Legs' quote " + quote)));
        onEdt(() -> {
            SwingUtilities.getWindowAncestor(spread).dispose();
            return null;
        });
    }

    /**
     * A message log file written by the message logger is shown row by row; a step replays its
     * first message into the session's japi log. A file that is no message log is told.
     */
    @Test
    public void replayShowsAndPlaysALoggedFile() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("replay").toFile();
        java.io.File file = new java.io.File(dir, "PTA.log");
        com.peltalor.util.logging.LogSettings.getInstance().registerLog("promark");
        com.peltalor.util.dingo.MessageLogger log = new com.peltalor.util.dingo.MessageLogger(new java.io.FileOutputStream(file), "promark");
        byte[] first = "order BUY 1 XDEM/IDX/MAR27 @ 3999.00".getBytes();
        byte[] second = "order SELL 2 XDEM/OIL/FEB27 @ 70.10".getBytes();
        log.writeMessage(first, 0, first.length, com.peltalor.util.dingo.MessageLogger.LogMessageTag.USER);
        log.writeMessage(second, 0, second.length, com.peltalor.util.dingo.MessageLogger.LogMessageTag.USER);
        log.close();

        ReplayWindow replay = onEdt(ReplayWindow::open);
        JTextField path = field(replay, "Log file");
        java.io.File notALog = new java.io.File(dir, "empty.log");
        notALog.createNewFile();
        assertTrue(ask(() -> {
            path.setText(notALog.getPath());
            path.postActionEvent();
        }, "OK").contains("Cannot read the message log"));
        type(path, file.getPath());
        JTable table = all(replay, JTable.class).get(0);
        assertEquals(2, table.getRowCount());
        assertEquals("order SELL 2 XDEM/OIL/FEB27 @ 70.10", table.getValueAt(1, 3));
        onEdt(() -> {
            button(replay, "Step").doClick();
            return null;
        });
        java.io.File japi = new java.io.File(com.peltalor.util.logging.LogFiles.getInstance().getLogDirectory(), "japi.log");
        await(() -> {
            try {
                return new String(java.nio.file.Files.readAllBytes(japi.toPath())).contains("order BUY 1 XDEM/IDX/MAR27 @ 3999.00");
            } catch (java.io.IOException e) {
                return false;
            }
        });
        onEdt(() -> {
            SwingUtilities.getWindowAncestor(replay).dispose();
            return null;
        });
    }

    /**
     * The web-service solvers over the session: metadata names the order fields, an amend moves a
     * resting order, an amend of an unknown order gets the solver's error reply, a cancel cancels.
     */
    @Test
    public void webServiceSolversAnswerOverTheSession() throws Exception {
        Order order = place("XDEM/IDX/JUN27", "DEMO1", com.peltalor.api.Side.SELL, 2, "4100.00", 1);
        String id = order.getStrategy().getPATSId();
        await(() -> com.peltalor.tools.ws.WsUtil.findOrder(id, hub.session.getOrderManager()) != null);
        com.peltalor.tools.ws.services.metadata.MetaDataQuery meta = new com.peltalor.tools.ws.services.metadata.MetaDataQuery();
        meta.filter = "PositionData";
        assertTrue(new com.peltalor.tools.ws.services.metadata.MetaDataSolver(hub.session).execute(meta)
                instanceof com.peltalor.tools.ws.services.metadata.MetaDataReply);

        com.peltalor.tools.ws.services.orderamend.OrderAmendQuery amend = new com.peltalor.tools.ws.services.orderamend.OrderAmendQuery();
        amend.orderId = "UNKNOWN";
        amend.tradableId = "XDEM/IDX/JUN27";
        amend.traderAccount = "DEMO1";
        amend.price = "4100.25";
        com.peltalor.tools.ws.webserver.XReply error = new com.peltalor.tools.ws.services.orderamend.OrderAmendSolver(hub.session).execute(amend);
        assertEquals("No order found for UNKNOWN", ((com.peltalor.tools.ws.webserver.ErrorMessageReply) error).errorMessage);
        amend.orderId = id;
        assertTrue(((com.peltalor.tools.ws.services.orderamend.OrderAmendReply) new com.peltalor.tools.ws.services.orderamend.OrderAmendSolver(hub.session)
                .execute(amend)).orderAmended);
        await(() -> order.getStrategy().getPrice().getValue() == 4100.25);

        com.peltalor.tools.ws.services.ordercancel.OrderCancelQuery cancel = new com.peltalor.tools.ws.services.ordercancel.OrderCancelQuery();
        cancel.orderId = id;
        assertTrue(((com.peltalor.tools.ws.services.ordercancel.OrderCancelReply) new com.peltalor.tools.ws.services.ordercancel.OrderCancelSolver(hub.session)
                .execute(cancel)).orderCancelled);
        await(() -> order.getStrategy().getOrderState() == OrderData.CANCELLED_STATE);
    }
}
