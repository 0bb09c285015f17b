/*
 * Sets up field sets for quote pads: a seven-column default, a three-column summary also offered
 * as Basic, nine predefined sets and their message keys. Loading first looks for older keys stored
 * directly under global and, if any is found, reads everything from there. Saving always uses the
 * base layout under the quotes prefix.
 */
package com.lanvofen.livecharts.utils.fieldset;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.util.struct.LCSessionProperties;

public final class QuoteFieldSetUtil extends FieldSetUtil {

    /**
     * Runs from FieldSetUtil's instance initializer; insertion order below is the order
     * getNamedFieldSets shows these sets.
     */
    @Override
    public final void initFieldSets() {
        setDefaultFieldSet(new ActiveField[]{StandardActiveFields.time, StandardActiveFields.last, StandardActiveFields.date, StandardActiveFields.open, StandardActiveFields.high, StandardActiveFields.change, StandardActiveFields.percentChange});
        setSummaryFieldSet(new ActiveField[] {StandardActiveFields.last, StandardActiveFields.change, StandardActiveFields.statusFlags});

        predefinedFieldSets.put("Stock", FieldSetConstants.STOCK);
        predefinedFieldSets.put("Stock Dividend", FieldSetConstants.STOCK_DIV);
        predefinedFieldSets.put("Mutual Fund", FieldSetConstants.MUTUAL_FUND);
        predefinedFieldSets.put("Portfolio", FieldSetConstants.PORTFOLIO);
        // Registers the summary set object itself, so later setSummaryFieldSet calls change Basic
        // as well.
        predefinedFieldSets.put("Basic", summaryFieldSet);
        predefinedFieldSets.put("Forex", FieldSetConstants.FOREX);
        predefinedFieldSets.put("Futures", FieldSetConstants.FUTURES);
        predefinedFieldSets.put("Index", FieldSetConstants.INDEX);
        predefinedFieldSets.put("Options", FieldSetConstants.OPTION);

        i18nKeys.put("Default", "common.default");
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

    /**
     * Any one of the four global keys switches all four loads to the global prefix, e.g.
     * global.userfieldset0.name instead of global.fs.<quotes type>.userfieldset0.name. As long as
     * one such key is present, the prefixed keys written by saveProperties are not read.
     */
    @Override
    public final void loadProperties(LCSessionProperties props) {
        boolean old = props.containsKey("global.defaultfieldset") ||
            props.containsKey("global.userfieldset.count") ||
            props.containsKey("global.quotewidths.count") ||
            props.containsKey("global.quotesummwidths.count");
        if (old) {
            String pfx = "global";
            loadDefaultFieldSet(pfx, props);
            loadUserFieldSets(pfx, props);
            loadQuoteWidths(pfx, props);
            loadSummaryWidths(pfx,  props);
        } else {
            // Without older keys, loading follows the base layout under the quotes prefix.
            super.loadProperties(props);
        }
    }

    @Override
    protected final String getType() {
        return FieldSetConstants.QUOTES;
    }
}
