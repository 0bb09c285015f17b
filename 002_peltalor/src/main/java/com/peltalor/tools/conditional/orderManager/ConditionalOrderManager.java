package com.peltalor.tools.conditional.orderManager;

import com.peltalor.api.Exchange;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.Session;
import com.peltalor.api.ProtectionListener;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderHandler;
import com.peltalor.api.Position;
import com.peltalor.api.japi.JExchange;
import com.peltalor.api.OrderCancel;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.tools.conditional.OrderEvents;
import com.peltalor.tools.conditional.bracket.BracketOrderType;
import com.peltalor.tools.conditional.protection.PositionProtectionOrderType;
import com.peltalor.tools.conditional.protection.ProtectionOrderType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Manages conditional orders.
 * Responsible for placing, cancelling and amending the orders.
 *
 */

public class ConditionalOrderManager implements OrderHandler {

    private OrderManager manager;
    private ProtectionOrderType protectionOrderType;
    private PositionProtectionOrderType positionProtectionOrderType;
    private Session s;
    private ArrayList<ConditionalOrderType> orderTypes = new ArrayList<ConditionalOrderType>();
    private final List<ProtectionListener> listeners = new ArrayList<ProtectionListener>();
    private static ResourceBundle api_bundle;
    

    static {
        // Loaded once per class. If the bundle is missing, class initialisation fails.
        api_bundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");
    }
    /**
     * Creates the manager and registers the conditional order types.
     *
     */
    public ConditionalOrderManager() {

        s = SessionContext.getInstance().getSession();
        manager = s.getOrderManager();
        registerOrderTypes();
    }

    /**
     * Registers all of the modellable order types with what's in the system
     */
    private void registerOrderTypes() {

        // Only types in orderTypes are told about exchanges.
        orderTypes.add(new BracketOrderType());
        
        positionProtectionOrderType = new PositionProtectionOrderType();
        protectionOrderType = new ProtectionOrderType();
        orderTypes.add(protectionOrderType);
        orderTypes.add(positionProtectionOrderType);

        // Add all of the order types to the API manager's list of types, and also exchange list
        for (ConditionalOrderType orderType : orderTypes) {
            manager.registerOrderType(orderType,this);
            // Only exchanges listed at this moment are reported to the order type.
            ListModel m = s.getExchangeList().getModel();

            for (int i=0; i<m.getSize(); i++) {
                orderType.onExchangeAdded((Exchange) m.getElementAt(i));
            }
        }
    }

    /* ---------
    // API calls
    // ---------*/

    /**
     * Creates an conditional order.
     * <p/>
     * Throws an OrderException if it can't.
     *
     * @param orderSpec
     * @return the order
     * @throws OrderException
     */
    @Override
    public Order placeOrder(OrderSpecification orderSpec) throws OrderException {
        // The order is created before the exchange check. If the check throws, this order is
        // neither started nor announced.
        ConditionalOrder order = ((ConditionalOrderType)orderSpec.getOrderType()).createOrder(orderSpec, this);

        // raise an error here if the relevant exchanges are disabled
        if (checkExchangesEnabled(orderSpec)) {
            // checkExchangesEnabled() either returns true or throws, so this branch always runs
            // when no exception occurs.
            order.start();       
            OrderEvents.orderPlaced(order);
        }

        return order;
    }

    /**
     * Returns true if no exchange on the order is disabled for synthetics.
     * Throws an OrderException if an exchange is disabled.
     */
    private boolean checkExchangesEnabled(OrderSpecification orderSpec) throws OrderException {

        // A separate, unstarted order is created only to inspect its sub-objects. It is not the
        // order that gets placed.
        ConditionalOrder o = ((ConditionalOrderType)orderSpec.getOrderType()).createOrder(orderSpec, this);
        Iterator subs = o.getSubObjects().iterator();
        while (subs.hasNext()) {
            Order order = (Order) subs.next();
            Exchange exch = order.getTradable().getExchange();
            // Only JExchange instances are checked. Any other exchange type passes.
            if (exch instanceof JExchange){
                JExchange jExch = (JExchange) exch;
                if(jExch.isSyntheticDisabled()) {
                    // The first disabled exchange found aborts placement with its display name in
                    // the message.
                    throw new OrderException(MessageFormat.format(api_bundle.getString("ErrorSyntheticOrderDisabled"), jExch.getFullDisplayName()));
                }
            }
        }

        return true;
    }

    /**
     * Amends a conditional order.
     */
    @Override
    public void amend(Order order, OrderAmendment changes) throws OrderException {
        ConditionalOrder o = (ConditionalOrder) order;
        // The amend event fires only after amend() returns without throwing.
        o.amend(changes);       
        OrderEvents.orderAmended(o);          
    }

    /**
     * Cancels a conditional order.
     */
    @Override
    public void cancel(Order order, OrderCancel orderCancel) throws OrderException {
        ConditionalOrder o = (ConditionalOrder) order;
        // The cancel event fires only after cancel() returns without throwing.
        o.cancel();
        OrderEvents.orderCancelled(o);
    }

    /**
     * Stopping is not supported for conditional orders.
     */
    @Override
    public void stop(Order order) throws OrderException {
        // Always throws, for every conditional order.
        throw new OrderException("cannot stop this type of order");
    }


    @Override
    public Order placeChildOrder(OrderSpecification orderSpecification, Order parent,
                                 boolean argResumeWhenDisconnected, int amendableFields) throws OrderException {

        // ignoring managed option and amendable fields.
        // this is basically the same as placeOrder for any parent owned by the order manager
        ConditionalOrder o = (ConditionalOrder)parent;
        // The parent must be a ConditionalOrder, or the cast throws.
        return o.createChild(orderSpecification);
    }

    public void addProtectionListener(ProtectionListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void notifyPositionProtected(final Position position, final Order order) {
        // do all this nested runlater so that its done AFTER the caller
        SwingUtilities.invokeLater(new Runnable() {
            // Runs later on the Swing event thread, after the caller's current event has finished.
            // Listeners are called in list order.
            @Override
            public void run() {
                // The list lock is held while every listener runs, so other threads touching the
                // list wait until all have been notified.
                synchronized (listeners) {
                    for (Iterator i = listeners.iterator(); i.hasNext();) {
                        ProtectionListener l = (ProtectionListener) i.next();
                        l.positionProtected(position,order);
                    }
                }
            }
        });
    }

    public void notifyPosition(final Position position) {
        // do all this nested runlater so that its done AFTER the caller
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (Iterator i = listeners.iterator(); i.hasNext();) {
                        ProtectionListener l = (ProtectionListener) i.next();
                        l.positionChanged(position);
                    }
                }
            }
        });
    }

    public void notifyOrderProtected(final Order parent, final Order order) {
        // do all this nested runlater so that its done AFTER the caller
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (Iterator i = listeners.iterator(); i.hasNext();) {
                        ProtectionListener l = (ProtectionListener) i.next();
                        l.orderProtected(parent,order);
                    }
                }
            }
        });
    }

    public void notifyOrder(final Order order) {
        // do all this nested runlater so that its done AFTER the caller
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (Iterator i = listeners.iterator(); i.hasNext();) {
                        ProtectionListener l = (ProtectionListener) i.next();
                        l.orderChanged(order);
                    }
                }
            }
        });
    }
}
