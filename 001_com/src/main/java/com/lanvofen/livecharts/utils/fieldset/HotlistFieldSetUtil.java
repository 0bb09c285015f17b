/*
 * Sets up field sets for hotlist pads: a seven-column default, a three-column summary also offered
 * as Basic, ten predefined sets and the message keys that name them. No loading rules are
 * overridden, so properties use the base layout under the hotlist prefix.
 */
package com.lanvofen.livecharts.utils.fieldset;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;

public final class HotlistFieldSetUtil extends FieldSetUtil {

    /**
     * Runs from FieldSetUtil's instance initializer, so it works only through inherited setters
     * and maps.
     */
    @Override
    protected final void initFieldSets() {
        setDefaultFieldSet(new ActiveField[] {StandardActiveFields.time, StandardActiveFields.last, StandardActiveFields.date, StandardActiveFields.open, StandardActiveFields.high, StandardActiveFields.change, StandardActiveFields.percentChange});
        setSummaryFieldSet(new ActiveField[] {StandardActiveFields.last, StandardActiveFields.change, StandardActiveFields.statusFlags});

        // Insertion order here is the order getNamedFieldSets shows these sets.
        predefinedFieldSets.put("Simple", FieldSetConstants.SIMPLE);
        predefinedFieldSets.put("Stock", FieldSetConstants.STOCK);
        predefinedFieldSets.put("Stock Dividend", FieldSetConstants.STOCK_DIV);
        predefinedFieldSets.put("Mutual Fund", FieldSetConstants.MUTUAL_FUND);
        predefinedFieldSets.put("Portfolio", FieldSetConstants.PORTFOLIO);
        // Registers the summary set object itself, so a later setSummaryFieldSet call changes
        // Basic as well.
        predefinedFieldSets.put("Basic", summaryFieldSet);
        predefinedFieldSets.put("Forex", FieldSetConstants.FOREX);
        predefinedFieldSets.put("Futures", FieldSetConstants.FUTURES);
        predefinedFieldSets.put("Index", FieldSetConstants.INDEX);
        predefinedFieldSets.put("Options", FieldSetConstants.OPTION);

        // Default gets a key although it is not in predefinedFieldSets, so getI18Key still maps
        // it.
        i18nKeys.put("Default", "common.default");
        i18nKeys.put("Simple", "fieldset.simple");
        i18nKeys.put("Stock", "fieldset.stock");
        i18nKeys.put("Stock Dividend", "fieldset.stdiv");
        i18nKeys.put("Portfolio", "fieldset.portf");
        i18nKeys.put("Basic", "fieldset.basic");
        i18nKeys.put("Forex", "fieldset.forex");
        i18nKeys.put("Futures", "fieldset.fut");
        i18nKeys.put("Index", "fieldset.ndx");
        i18nKeys.put("Options", "fieldset.opts");
        i18nKeys.put("Mutual Fund", "fieldset.mutualfund");
    }


    @Override
    protected final String getType() {
        return FieldSetConstants.HOTLIST;
    }
}
