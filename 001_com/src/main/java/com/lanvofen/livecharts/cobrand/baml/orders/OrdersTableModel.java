/*
 * A table model whose rows are BamlResearchReport records wrapping order statuses; it reports each
 * row's product type from its record.
 */
package com.lanvofen.livecharts.cobrand.baml.orders;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.research.BamlResearchReport;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableModel;

import java.util.Collection;

public final class OrdersTableModel
        extends BamlCommonTableModel {

    public OrdersTableModel(final OrdersProperties properties) {
        super(properties);
    }

    public OrdersTableModel(final OrdersProperties properties, final Collection c) {
        super(properties, c);
    }

    public OrdersTableModel(final OrdersProperties properties, final ActiveField[] c) {
        super(properties, c);
    }

    @Override
    public final BamlProductType getProductType(final int row) {
        final BamlResearchReport researchReport;
        if ((researchReport = (BamlResearchReport) this.getRecord(row)) == null) {
            return null;
        }
        return researchReport.getProductType();
    }
}
