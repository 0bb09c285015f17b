/*
 * A properties dialog for the orders pad that turns off the account and symbol double-click
 * options, in line with OrdersPad removing those settings when saving and forcing them off when
 * restoring.
 */
package com.lanvofen.livecharts.cobrand.baml.orders;

import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonPad;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonProperties;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonPropertiesDialog;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableComponent;

public final class OrdersPropertiesDialog
        extends BamlCommonPropertiesDialog {
    public OrdersPropertiesDialog(final BamlCommonPad pad, final BamlCommonProperties properties, final BamlCommonTableComponent tableComponent) {
        super(pad, properties, tableComponent);
    }

    @Override
    protected final boolean supportsAccountDoubleClick() {
        return false;
    }

    @Override
    protected final boolean supportsSymbolDoubleClick() {
        return false;
    }
}
