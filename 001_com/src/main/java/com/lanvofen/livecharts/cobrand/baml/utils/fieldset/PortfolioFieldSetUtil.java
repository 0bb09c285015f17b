/*
 * Configures the portfolio view. It stores empty default and summary arrays and registers the Net
 * Value, Purchasing Power and Balances sets under display names with matching i18n keys.
 * getDefaultFieldSet returns the Balances set.
 */
package com.lanvofen.livecharts.cobrand.baml.utils.fieldset;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;

public final class PortfolioFieldSetUtil extends BamlFieldSetUtil {


    @Override
    protected final void initFieldSets() {
        this.defaultFieldSetDefined = false;
        this.summaryFieldSetDefined = false;

        setDefaultFieldSet(new ActiveField[]{});
        setSummaryFieldSet(new ActiveField[]{});

        // The display name keys both maps, so each predefined set and its message key must use the
        // same string.
        this.predefinedFieldSets.put("Net Value", BamlFieldSetConstants.netValueFieldSet);
        this.predefinedFieldSets.put("Purchasing Power", BamlFieldSetConstants.purchasingPowerFieldSet);
        this.predefinedFieldSets.put("Balances", BamlFieldSetConstants.balancesFieldSet);

        this.i18nKeys.put("Net Value", "fieldset.baml.netvalue");
        this.i18nKeys.put("Purchasing Power", "fieldset.baml.purchasingpower");
        this.i18nKeys.put("Balances", "fieldset.baml.balances");
    }

    @Override
    protected final String getType() {
        return BamlFieldSetConstants.portfolioType;
    }

    @Override
    public final FieldSet getDefaultFieldSet() {
        // Balances is the default, rather than Net Value, which is registered first.
        return (FieldSet) this.predefinedFieldSets.get("Balances");
    }
}
