/*
 * Message grouping orders that cancel one another, with strategy legs alongside. Both lists start
 * empty and only grow through addOrder and addLeg.
 */
package com.peltalor.stas;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-cancels-other group: its orders and, for strategy orders, the legs of each.
 */
public class StasOcoOrder extends StasMessage {

    public static final StasMessageHandler<StasOcoOrder> MESSAGE_HANDLER = new StasMessageHandler<StasOcoOrder>(StasOcoOrder.class);

    private String name;
    private List<StasOrder> orders;
    private List<StasFill> legs;

    private StasOcoOrder() {
    }

    public StasOcoOrder(String name) {
        this.name = name;
        // The lists are created here so the adders can be called straight away. No getter in this
        // class exposes them.
        this.orders = new ArrayList<StasOrder>();
        this.legs = new ArrayList<StasFill>();
    }

    public void addOrder(StasOrder order) {
        orders.add(order);
    }

    public void addLeg(StasFill leg) {
        legs.add(leg);
    }
}
