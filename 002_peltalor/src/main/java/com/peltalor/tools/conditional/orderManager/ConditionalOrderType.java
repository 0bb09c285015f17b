package com.peltalor.tools.conditional.orderManager;

import com.peltalor.api.Exchange;
import com.peltalor.api.OrderField;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;

/**
 * Defines the basic additional information required for a type of conditional order.
 *
 */
public abstract class ConditionalOrderType extends OrderType {

    public static final int BRACKET = 10010;

    /**
     * amendability is passed to OrderType unchanged.
     */
    protected ConditionalOrderType(String fullname, String shortName, int id, OrderField[] specs, int amendability) {
        super(fullname, shortName, id, specs, amendability);
    }

    @Override
    public boolean isSynthetic() {
        // Every conditional order type reports itself as synthetic, and subclasses inherit this.
        return true;
    }

    /**
     * Create a new order instance that hasn't been started.
     */
    public abstract ConditionalOrder createOrder(OrderSpecification orderSpec, ConditionalOrderManager manager);



    /**
     *  Informs the order type of an exchange in the system.
     */
    public abstract void onExchangeAdded(Exchange exchange);

}
