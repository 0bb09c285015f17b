/*
 * Configures the holdings view. initFieldSets clears the default and summary flags, stores empty
 * arrays for both and registers four predefined sets with their i18n message keys.
 * getDefaultFieldSet then returns the Trade set.
 */
package com.lanvofen.livecharts.cobrand.baml.utils.fieldset;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;

public final class HoldingFieldSetUtil extends BamlFieldSetUtil {

    @Override
    protected final void initFieldSets() {
        this.defaultFieldSetDefined = false;
        this.summaryFieldSetDefined = false;

        setDefaultFieldSet(new ActiveField[]{});
        setSummaryFieldSet(new ActiveField[]{});

        // The same display name keys both maps, linking each set to its message key; for example,
        // Dollar Gain maps to fieldset.baml.dollargain.
        this.predefinedFieldSets.put("Trade", BamlFieldSetConstants.holdingTradeFieldSet);
        this.predefinedFieldSets.put("Dollar Gain", BamlFieldSetConstants.holdingDollarGainFieldSet);
        this.predefinedFieldSets.put("Percent Gain", BamlFieldSetConstants.holdingPercentGainFieldSet);
        this.predefinedFieldSets.put("Fundamentals", BamlFieldSetConstants.holdingFundamentalsFieldSet);

        this.i18nKeys.put("Trade", "fieldset.baml.trade");
        this.i18nKeys.put("Dollar Gain", "fieldset.baml.dollargain");
        this.i18nKeys.put("Percent Gain", "fieldset.baml.percentgain");
        this.i18nKeys.put("Fundamentals", "fieldset.baml.fundamentals");

    }

    @Override
    protected final String getType() {
        return BamlFieldSetConstants.holdingType;
    }

    @Override
    public final FieldSet getDefaultFieldSet() {
        // Trade is returned in place of the empty array stored by setDefaultFieldSet.
        return (FieldSet) this.predefinedFieldSets.get("Trade");
    }
}
