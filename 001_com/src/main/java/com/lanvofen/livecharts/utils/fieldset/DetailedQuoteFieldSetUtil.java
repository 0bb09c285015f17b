/*
 * Sets up the detailed-quote field sets: a default set, an empty summary set, ten named predefined
 * sets, and resource keys for showing set names. initFieldSets fills the setters and maps
 * inherited from FieldSetUtil. getType ties this setup to FieldSetConstants.DETAILED_QUOTE, and
 * getI18KeyForName supplies the heading key.
 */
package com.lanvofen.livecharts.utils.fieldset;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.detailedquotenew.InstrumentFields;

public final class DetailedQuoteFieldSetUtil extends FieldSetUtil {
    @Override
    protected final void initFieldSets() {
        // The default set uses InstrumentFields index 0. Each predefined set below takes the next
        // index, from 1 to 10, with a display name as its map key and an id for its FieldSet.
        setDefaultFieldSet(InstrumentFields.getDefaultFieldsForIntrument(0));
        // The summary set is an empty array, not null.
        setSummaryFieldSet(new ActiveField[]{});

        predefinedFieldSets.put("Futures", new FieldSet("predef_futur",
                InstrumentFields.getDefaultFieldsForIntrument(1)));
        predefinedFieldSets.put("Mutual Fund", new FieldSet("predef_mutfund",
                InstrumentFields.getDefaultFieldsForIntrument(2)));
        predefinedFieldSets.put("Stock Option", new FieldSet("predef_stockopt",
                InstrumentFields.getDefaultFieldsForIntrument(3)));
        predefinedFieldSets.put("Stock", new FieldSet("predef_stock",
                InstrumentFields.getDefaultFieldsForIntrument(4)));
        predefinedFieldSets.put("Index", new FieldSet("predef_index",
                InstrumentFields.getDefaultFieldsForIntrument(5)));
        predefinedFieldSets.put("Money Fund", new FieldSet("predef_moneyfund",
                InstrumentFields.getDefaultFieldsForIntrument(6)));
        predefinedFieldSets.put("ETF", new FieldSet("predef_etf",
                InstrumentFields.getDefaultFieldsForIntrument(7)));
        predefinedFieldSets.put("Bond", new FieldSet("predef_bond",
                InstrumentFields.getDefaultFieldsForIntrument(8)));
        predefinedFieldSets.put("CEF", new FieldSet("predef_cef",
                InstrumentFields.getDefaultFieldsForIntrument(9)));
        predefinedFieldSets.put("Forex", new FieldSet("predef_forex",
                InstrumentFields.getDefaultFieldsForIntrument(10)));

        // The entries from "Default" through "Index" are keyed by display name. The entries for
        // the remaining five sets are keyed by their FieldSet id.
        i18nKeys.put("Default", "common.default");
        i18nKeys.put("Futures", "fieldset.fut");
        i18nKeys.put("Mutual Fund", "fieldset.mutualfund");
        i18nKeys.put("Stock Option", "fieldset.stopt");
        i18nKeys.put("Stock", "fieldset.stock");
        i18nKeys.put("Index", "fieldset.ndx");
        i18nKeys.put("predef_moneyfund", "fieldset.moneyfund");
        i18nKeys.put("predef_etf", "fieldset.etf");
        i18nKeys.put("predef_bond", "fieldset.bond");
        i18nKeys.put("predef_cef", "fieldset.cef");
        i18nKeys.put("predef_forex", "fieldset.forex");
    }

    @Override
    protected final String getType() {
        return FieldSetConstants.DETAILED_QUOTE;
    }

    @Override
    public final String getI18KeyForName() {
        return "comp.detquote.actfldseldial.heading";
    }
}
