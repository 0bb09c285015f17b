/*
 * Extends the base manager's registrations with one util per BAML view, each keyed by its type
 * string from BamlFieldSetConstants; the base registrations run first through super.registerUtils.
 */
package com.lanvofen.livecharts.cobrand.baml.utils.fieldset;

import com.lanvofen.livecharts.utils.fieldset.FieldSetUtilManager;

public final class BamlFieldSetUtilManager extends FieldSetUtilManager {
    @Override
    public final void registerUtils() {
        super.registerUtils();

        registerUtil(BamlFieldSetConstants.portfolioType, new PortfolioFieldSetUtil());
        registerUtil(BamlFieldSetConstants.activityType, new ActivityFieldSetUtil());
        registerUtil(BamlFieldSetConstants.holdingType, new HoldingFieldSetUtil());
        registerUtil(BamlFieldSetConstants.ordersType, new OrdersFieldSetUtil());

    }
}
