/*
 * Tests the strip calculator table model against a local HTTP server that answers contract-list
 * requests, with a session built from dynamic-proxy fakes. Each test fills lastPrices before
 * calling setSymbol, and the fake records read that map whenever the model asks for a last price.
 * startServer publishes the server's base URL as a LiveChartState parameter before any model is
 * built. After setSymbol, awaitLoaded polls on the Swing event thread until the grid has rows or
 * the status moves off 1. The checks then read rows as strip lengths and columns from 4 onward as
 * starting contracts.
 */
package com.lanvofen.livecharts.stripcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.runtime.LiveChartState;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The strip calculator: the contracts of a root come from the web server, and each strip cell
 * averages the last prices of consecutive contracts, noting when some prices are missing.
 */
public class StripCalculatorAveragesTest {

    private HttpServer server;
    /**
     * Shared by a test and the fake records it creates. A symbol missing from the map reads as
     * NaN, which is how a test makes a contract's price missing.
     */
    private final Map<String, Double> lastPrices = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the operating system pick a free port, and the real port is read back below.
        // A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/underliers", exchange -> {
            // Only a query containing symbol=CL gets the three semicolon-separated contracts. Any
            // other root gets an errors reply, which rootWithoutContractsReportsAnError expects to
            // end as status 2.
            byte[] body = (exchange.getRequestURI().getQuery().contains("symbol=CL")
                ? "CLF5;CLG5;CLH5" : "<errors><error>nounderlier</error></errors>").getBytes(StandardCharsets.UTF_8);
            // The length is sent before the body, so the body must be fully built at this point.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The base URL ends with a slash, and the /underliers context sits below it.
        LiveChartState.create(null).setParameter("PARAM_WEB_SERVER",
            "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so each test gets a fresh server on a new port.
        server.stop(0);
    }

    /**
     * The proxy implements only the given interface and sends every call to the handler. A handler
     * that returns null for a method with a primitive return type makes the call throw, which is
     * why the handlers below return 0 or false for such methods.
     */
    private static <T> T fake(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, handler));
    }

    private ActiveRecord record(String symbol) {
        // Only the last field gives a price. Every other double field is NaN, so the model sees no
        // other quote data.
        return fake(ActiveRecord.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "readDoubleField":
                    return args[0] == StandardActiveFields.last
                        ? lastPrices.getOrDefault(symbol, Double.NaN) : Double.NaN;
                // Primitive results are given explicitly because a null here would throw.
                case "getStatus": return 0;
                case "readIntField": return 0;
                case "hasValue": return false;
                case "amISnapshotRecord": return false;
                default: return null;
            }
        });
    }

    /**
     * getFacet hands out the records facet and the symbol-properties facet. Every other facet, and
     * every other Session method, returns null.
     */
    private Session session() {
        ActiveRecordSession records = fake(ActiveRecordSession.class,
            (proxy, method, args) -> "getActiveRecordFor".equals(method.getName())
                ? record(((RawSymbolName) args[0]).toString()) : null);
        LiveFormatDef format = fake(LiveFormatDef.class, (proxy, method, args) -> {
            switch (method.getName()) {
                // Every symbol gets this same format definition.
                case "getFormatDefinition": return new FormatDefinition(2, 1, 1);
                case "getStatus": return 0;
                default: return null;
            }
        });
        SymbolPropertiesSession properties = fake(SymbolPropertiesSession.class,
            (proxy, method, args) -> "getFormatDefinitionFor".equals(method.getName()) ? format : null);
        return fake(Session.class, (proxy, method, args) -> {
            if ("getFacet".equals(method.getName()))
                return args[0] == ActiveRecordSession.class ? records
                    : args[0] == SymbolPropertiesSession.class ? properties : null;
            return null;
        });
    }

    /** Runs on the event thread, where the list answer is delivered, until the grid or a status shows. */
    private static void awaitLoaded(StripCalculatorTableModel model) throws Exception {
        // A 10-second deadline stops the loop from spinning forever if the model never loads.
        long end = System.currentTimeMillis() + 10000;
        // An array is used because the lambda cannot assign local variables.
        int[] state = new int[2];
        do {
            Thread.sleep(50);
            // invokeAndWait reads the model on the event thread, so it sees the state that thread
            // has set.
            SwingUtilities.invokeAndWait(() -> {
                state[0] = model.getRowCount();
                state[1] = model.getStatus();
            });
        } while (state[0] == 0 && state[1] == 1 && System.currentTimeMillis() < end);
    }

    private static double cell(StripCalculatorTableModel model, int row, int column) {
        // The displayed text is parsed, so the checks compare values as rounded for display.
        return Double.parseDouble(((StripCalculatorTableModel.CellData) model.getValueAt(row, column)).text);
    }

    @Test
    public void stripsAverageConsecutiveContracts() throws Exception {
        lastPrices.put("CLF5", 70.0);
        lastPrices.put("CLG5", 71.0);
        lastPrices.put("CLH5", 72.5);
        StripCalculatorTableModel model = new StripCalculatorTableModel(session(), new StripCalculatorProperties());
        model.setSymbol("CL");
        awaitLoaded(model);

        assertEquals(0, model.getStatus());
        assertEquals(3, model.getRowCount());
        // Four fixed columns plus one strip column per contract: columns 4, 5 and 6 start at the
        // first, second and third contract.
        assertEquals(4 + 3, model.getColumnCount());
        // Strip column 4 starts at the first contract: 1, 2 and 3 months.
        assertEquals(70.0, cell(model, 0, 4), 1e-9);
        assertEquals(70.5, cell(model, 1, 4), 1e-9);
        // (70 + 71 + 72.5) / 3 = 213.5 / 3 = 71.1666…, which is shown as 71.17.
        assertEquals(71.17, cell(model, 2, 4), 1e-9);
        // Column 5 starts at the second contract; a 3-month strip from there does not exist.
        assertEquals(71.75, cell(model, 1, 5), 1e-9);
        // A 3-month strip starting at the second contract would need a fourth contract, so the
        // cell is unused.
        assertTrue(model.isUnusedCell(2, 5));
        assertFalse(model.hasIndicator(2, 4));
        // Dragging the cell carries the expression of the strip.
        assertEquals("=('CLF5'+'CLG5')/2", model.getSymbolAt(1, 4));
    }

    @Test
    public void missingPricesGiveAnApproximateAverage() throws Exception {
        lastPrices.put("CLF5", 70.0);
        lastPrices.put("CLG5", 71.0);
        StripCalculatorTableModel model = new StripCalculatorTableModel(session(), new StripCalculatorProperties());
        model.setSymbol("CL");
        awaitLoaded(model);

        // CLH5 has no price, so the 3-month strip averages only the two known prices, (70 + 71) /
        // 2 = 70.5, and flags the cell.
        assertEquals(70.5, cell(model, 2, 4), 1e-9);
        assertTrue(model.hasIndicator(2, 4));
        assertFalse(model.hasIndicator(1, 4));
        // The 1-month strip of CLH5 has no known price at all, so it shows "-".
        assertEquals("-", ((StripCalculatorTableModel.CellData) model.getValueAt(0, 6)).text);
    }

    @Test
    public void rootWithoutContractsReportsAnError() throws Exception {
        StripCalculatorTableModel model = new StripCalculatorTableModel(session(), new StripCalculatorProperties());
        model.setSymbol("ZZ");
        awaitLoaded(model);

        // The error reply for ZZ leaves no rows and status 2, which also ends the wait loop.
        assertEquals(2, model.getStatus());
        assertEquals(0, model.getRowCount());
    }
}
