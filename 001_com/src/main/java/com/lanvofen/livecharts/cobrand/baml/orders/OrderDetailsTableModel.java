/*
 * Table model for order details that adds nothing of its own: each constructor passes the
 * properties, and optionally a record collection or a field array, straight to the common base
 * model.
 */
package com.lanvofen.livecharts.cobrand.baml.orders;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableModel;

import java.util.Collection;

public final class OrderDetailsTableModel extends BamlCommonTableModel {

public OrderDetailsTableModel(OrdersProperties properties) {
    super(properties);
}

public OrderDetailsTableModel(OrdersProperties properties, 
        Collection col) {
    super(properties, col);
}

public OrderDetailsTableModel(OrdersProperties properties, 
        ActiveField[] fields) {
    super(properties, fields);
}


}
