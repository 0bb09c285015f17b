/*
 * Runs the web-service solvers outside a web server against a live session. main logs in, waits
 * for the download, publishes the session in SessionContext and places a one-lot buy limit order.
 * It waits until that order is working and can be found by its id. It then runs a metadata query,
 * an amend, an amend of an unknown id and a cancel through their solvers, printing each reply by
 * reflection. After the amend and the cancel it polls the order to show their effect.
 */
package com.peltalor.tools.examples;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import com.peltalor.api.AuthRequest;
import com.peltalor.api.Order;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.japi.JSession;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.tools.ws.WsUtil;
import com.peltalor.tools.ws.services.metadata.MetaDataQuery;
import com.peltalor.tools.ws.services.metadata.MetaDataSolver;
import com.peltalor.tools.ws.services.orderamend.OrderAmendQuery;
import com.peltalor.tools.ws.services.orderamend.OrderAmendSolver;
import com.peltalor.tools.ws.services.ordercancel.OrderCancelQuery;
import com.peltalor.tools.ws.services.ordercancel.OrderCancelSolver;
import com.peltalor.tools.ws.webserver.XQuery;
import com.peltalor.tools.ws.webserver.XReply;
import com.peltalor.tools.ws.webserver.XSolver;

/**
 * Does the web server's part for the web-service solvers: logs in to the hub, places a resting
 * order, then hands a metadata, an amend, an amend of an unknown order and a cancel query to their
 * solvers and prints each reply.
 * <p>
 * Arguments: [hub address, e.g. socket://127.0.0.1:4444] [contract] [account] [price] [new price]
 */
public class SolverExample {

    public static void main(String[] args) throws Exception {
        // Each argument falls back to a default when absent, so all five may be omitted, but a
        // later one can only be given together with every earlier one.
        String hub = args.length > 0 ? args[0] : "socket://127.0.0.1:4444";
        String contract = args.length > 1 ? args[1] : "XDEM/IDX/MAR27";
        String accountId = args.length > 2 ? args[2] : "DEMO1";
        String price = args.length > 3 ? args[3] : "3900.00";
        String newPrice = args.length > 4 ? args[4] : "3900.25";

        JSession session = new JSession(false);
        AuthRequest login = new AuthRequest();
        login.userName = "DEMO";
        login.password = "demo";
        login.servers = Arrays.asList(hub);
        login.connectTimeout = 5;
        login.responseTimeout = 10;
        // Credentials and timeouts are fixed here; only the hub comes from the arguments.
        session.login(login, new HashMap());
        // Polls up to 500 times every 20 ms, about 10 seconds, and carries on even if the download
        // has not completed.
        for (int i = 0; i < 500 && !session.isDownloadComplete(); i++)
            Thread.sleep(20);
        // Set before any solver runs, so code that reads the session from SessionContext finds
        // this one.
        SessionContext.getInstance().setSession(session);

        Tradable tradable = session.getPriceSource().getTradable(contract);
        TraderAccount account = session.getPriceSource().getTraderAccount(accountId);
        // Both must be known to the price source; otherwise the program exits with status 1.
        if (tradable == null || account == null) {
            System.out.println("Unknown contract or account: " + contract + ", " + accountId);
            System.exit(1);
        }
        // Order type id 2 is the id ConditionalOrders uses for limit orders, and the price is
        // parsed with the contract's own format.
        Order order = session.getOrderManager().placeOrder(new OrderSpecification(Side.BUY, tradable, account,
                tradable.getExchange().getOrderType(2), tradable.getPriceFormat().parse(price), null, 1, false, 0, null, "ws"));
        // waitFor gives up silently after about 5 seconds, so the later steps run even if the
        // order never became working.
        waitFor(order, OrderData.WORKING_STATE);
        String id = order.getStrategy().getPATSId();
        // the order lists take the order in on the event thread
        for (int i = 0; i < 250 && WsUtil.findOrder(id, session.getOrderManager()) == null; i++)
            Thread.sleep(20);
        System.out.println("Order " + id + ": " + order.getStrategy().getLots() + " @ " + order.getStrategy().getPrice().getDisplayString());

        MetaDataQuery meta = new MetaDataQuery();
        meta.filter = "OrderData";
        print("MetaDataQuery OrderData", new MetaDataSolver(session), meta);

        OrderAmendQuery amend = new OrderAmendQuery();
        amend.orderId = id;
        amend.tradableId = contract;
        amend.traderAccount = accountId;
        amend.price = newPrice;
        print("OrderAmendQuery " + id, new OrderAmendSolver(session), amend);
        // The amend takes effect asynchronously, so the order's price is polled until its value
        // equals the parsed new price or about 5 seconds have passed.
        for (int i = 0; i < 250 && order.getStrategy().getPrice().getValue() != tradable.getPriceFormat().parse(newPrice).getValue(); i++)
            Thread.sleep(20);
        System.out.println("Order " + id + " now @ " + order.getStrategy().getPrice().getDisplayString());

        OrderAmendQuery unknown = new OrderAmendQuery();
        // An id that no order has, so the solver's reply for an unknown order is printed.
        unknown.orderId = "NO-SUCH-ORDER";
        unknown.tradableId = contract;
        unknown.traderAccount = accountId;
        unknown.price = newPrice;
        print("OrderAmendQuery NO-SUCH-ORDER", new OrderAmendSolver(session), unknown);

        OrderCancelQuery cancel = new OrderCancelQuery();
        // The cancel query carries only the order id.
        cancel.orderId = id;
        print("OrderCancelQuery " + id, new OrderCancelSolver(session), cancel);
        waitFor(order, OrderData.CANCELLED_STATE);
        System.out.println("Order " + id + " state: " + OrderData.getStateDescription(order.getStrategy().getOrderState()));

        session.close();
        // Exits explicitly after closing, with status 0 even if one of the waits timed out.
        System.exit(0);
    }

    private static void waitFor(Order order, int state) throws InterruptedException {
        for (int i = 0; i < 250 && order.getStrategy().getOrderState() != state; i++)
            Thread.sleep(20);
    }

    /** Hands the query to its solver and prints the reply's class and public fields. */
    private static void print(String title, XSolver solver, XQuery query) throws Exception {
        // Only public instance fields are printed: array fields get one line per element through
        // describe, and every other field prints its toString.
        XReply reply = solver.execute(query);
        StringBuilder sb = new StringBuilder(title + " -> " + reply.getClass().getSimpleName());
        for (Field f : reply.getClass().getFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                continue;
            Object v = f.get(reply);
            sb.append("\n  ").append(f.getName()).append(" = ");
            if (v instanceof Object[])
                for (Object o : (Object[]) v)
                    sb.append("\n    ").append(describe(o));
            else
                sb.append(v);
        }
        System.out.println(sb);
    }

    private static String describe(Object o) throws IllegalAccessException {
        StringBuilder sb = new StringBuilder();
        for (Field f : o.getClass().getFields())
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                sb.append(f.getName()).append('=').append(f.get(o)).append(' ');
        // Each element becomes its public instance fields as name=value pairs on one line.
        return sb.toString().trim();
    }
}
