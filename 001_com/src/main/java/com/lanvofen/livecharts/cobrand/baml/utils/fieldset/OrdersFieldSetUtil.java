/*
 * Configures the orders view: empty default and summary arrays, the Detailed View and Summary View
 * sets keyed by display name with matching i18n keys, and Detailed View as the default.
 */
package com.lanvofen.livecharts.cobrand.baml.utils.fieldset;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;

public final class OrdersFieldSetUtil extends BamlFieldSetUtil {

    @Override
    protected final void initFieldSets() {
        this.defaultFieldSetDefined = false;
        this.summaryFieldSetDefined = false;

        setDefaultFieldSet(new ActiveField[]{});
        setSummaryFieldSet(new ActiveField[]{});

        this.predefinedFieldSets.put("Detailed View", BamlFieldSetConstants.ordersDetailedViewFieldSet);
        this.predefinedFieldSets.put("Summary View", BamlFieldSetConstants.ordersSummaryViewFieldSet);

        this.i18nKeys.put("Detailed View", "fieldset.baml.ordersdetview");
        this.i18nKeys.put("Summary View", "fieldset.baml.orderssumview");

    }

    @Override
    protected final String getType() {
        // Through BamlFieldSetUtil this produces the prefix global.fs.baml.bamlorders.
        return BamlFieldSetConstants.ordersType;
    }

    @Override
    public final FieldSet getDefaultFieldSet() {
        return (FieldSet) this.predefinedFieldSets.get("Detailed View");
    }
}
