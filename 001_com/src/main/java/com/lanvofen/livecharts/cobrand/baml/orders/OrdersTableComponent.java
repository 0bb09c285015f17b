/*
 * Table for the orders pad: a double-click on a row opens that order's details dialog, other
 * clicks go to the base component, and the offered columns are the order detail fields.
 */
package com.lanvofen.livecharts.cobrand.baml.orders;

import com.lanvofen.jmaf.baml.research.BamlResearchReport;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableComponent;
import com.lanvofen.util.common.TableCoords;

import java.awt.event.MouseEvent;
import java.util.Collection;

public final class OrdersTableComponent
        extends BamlCommonTableComponent {

    /**
     * Typed references to the same objects given to the base constructor, so the order details
     * dialog and the record lookup need no casts.
     */
    private OrdersProperties ordersProperties;
    private OrdersTableModel ordersTableModel;

    public OrdersTableComponent(final OrdersProperties properties,
                                final OrdersTableModel tableModel) {
        super(properties, tableModel);
        this.ordersProperties = properties;
        this.ordersTableModel = tableModel;
    }

    @Override
    public final Collection getAvailableFields() {
        return BamlStandardActiveFields.orderDetailFields;
    }

    @Override
    public final void handleClickAction(final TableCoords tableCoords, final int clickCount, final MouseEvent mouseEvent) {
        // A double-click on a row with no record does nothing, and single or triple clicks get the
        // base class handling.
        if (clickCount == 2) {
            final BamlResearchReport record;
            if ((record = (BamlResearchReport) this.ordersTableModel.getRecord(tableCoords.row)) != null) {
                this.showOrderDetails(record);
            }
        } else {
            super.handleClickAction(tableCoords, clickCount, mouseEvent);
        }
    }

    /**
     * Also called by OrdersPad for the "view order" context menu item, so both paths open the same
     * dialog.
     */
    public final void showOrderDetails(final BamlResearchReport report) {
        final OrderDetailsViewDialog dialogOrderDetails = new OrderDetailsViewDialog(this.ordersProperties, report);
        dialogOrderDetails.openDialog(this);
    }
}
