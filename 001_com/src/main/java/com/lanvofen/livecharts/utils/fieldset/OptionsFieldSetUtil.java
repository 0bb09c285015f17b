/*
 * Sets up field sets for options pads and reads their properties with fallbacks to older key
 * layouts. The default set is fixed: it is reset to six columns on every load and any stored
 * default is ignored, and the summary set is empty. User sets come from the options prefix once
 * that prefix has a count, otherwise from older global keys or the quote pads' keys. Quote widths
 * come from an older global.optionwidths list whenever it exists.
 */
package com.lanvofen.livecharts.utils.fieldset;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

public final class OptionsFieldSetUtil extends FieldSetUtil {

    /**
     * Shared by initFieldSets, loadProperties and loadDefaultFieldSet, so all three reset to the
     * same columns.
     */
    private static final ActiveField[] defaultFields = new ActiveField[] {
            StandardActiveFields.last,
            StandardActiveFields.change,
            StandardActiveFields.bid,
            StandardActiveFields.ask,
            StandardActiveFields.volume,
            StandardActiveFields.openInterest
    };

    /**
     * Registers five predefined sets with their message keys and no summary columns.
     */
    @Override
    public final void initFieldSets() {
        setDefaultFieldSet(defaultFields);
        setSummaryFieldSet(new ActiveField[] {});

        predefinedFieldSets.put("Forex", FieldSetConstants.FOREX);
        predefinedFieldSets.put("Futures", FieldSetConstants.FUTURES);
        predefinedFieldSets.put("Index", FieldSetConstants.INDEX);
        predefinedFieldSets.put("Stock", FieldSetConstants.STOCK);
        predefinedFieldSets.put("Options", FieldSetConstants.OPTION);

        i18nKeys.put("Default", "common.default");
        i18nKeys.put("Forex", "fieldset.forex");
        i18nKeys.put("Futures", "fieldset.fut");
        i18nKeys.put("Index", "fieldset.ndx");
        i18nKeys.put("Stock", "fieldset.stock");
        i18nKeys.put("Options", "fieldset.opts");
    }


    @Override
    protected final String getType() {
        return FieldSetConstants.OPTIONS;
    }

    /**
     * Does not call loadDefaultFieldSet; it resets the default directly, so a stored default never
     * applies.
     */
    @Override
     public final void loadProperties(LCSessionProperties props) {
        String pfx = getPropertiesPrefix();

        setDefaultFieldSet(defaultFields);
        // The options prefix wins once its user set count exists, and saveProperties writes that
        // count on every save.
        boolean fromLocal = props.containsKey(pfx + ".userfieldset.count");
        if (fromLocal) {
            loadUserFieldSets(pfx, props);
        } else { // old
            // Until then user sets come from plain global keys if they have a count, otherwise
            // from the quote util's prefix, so options pads start out with the quote pads' user
            // sets.
            String oldPfx = props.containsKey("global.userfieldset.count") ?
                "global" :
                "global.fs." + FieldSetConstants.QUOTES;
    
            loadUserFieldSets(oldPfx, props);
        }
        // Widths are read under the options prefix unless loadQuoteWidths finds the older list.
        loadQuoteWidths(pfx, props);
        // and now the summary widths
        loadSummaryWidths(pfx,  props);

    }

    /**
     * Overridden so that stored properties never replace the fixed default.
     */
    @Override
    protected final void loadDefaultFieldSet(String pfx, LCSessionProperties props) {
        setDefaultFieldSet(defaultFields);
    }

    /**
     * While global.optionwidths.count exists, the global.optionwidths<i> entries are read and the
     * options-prefix widths written by saveProperties are not.
     */
    @Override
    protected final void loadQuoteWidths(String pfx, LCSessionProperties props) {
        if (props.containsKey("global.optionwidths.count")) {
            quoteWidths.clear();
            int count = props.getInt("global.optionwidths.count", 0);
            for (int i = 0; i < count; i++) {
                String baseKey = "global.optionwidths" + i;
                String id = props.getProperty(baseKey + ".fieldsetid");
                if (CommonUtils.isEmpty((Object) id)) {
                    continue;
                }
                String wdths = props.getProperty(baseKey + ".widths");
                String[] widthsStrArr = CommonUtils.splitByComma(wdths);
                if (widthsStrArr.length > 0) {
                    int[] widths = new int[widthsStrArr.length];
                    for (int j = 0; j < widths.length; j++) {
                        // A width that is not a number falls back to -1, as in the base.
                        widths[j] = CommonUtils.toInt((Object) widthsStrArr[j], -1);
                    }
                    quoteWidths.put(id, widths);
                }

            }
        } else {
            super.loadQuoteWidths(pfx, props);
        }
    }
}
