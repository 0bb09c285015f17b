/*
 * Turns one field of the model's active record into display text. The full-precision setting
 * chooses the first formatter, and a full formatting path with the model's format definition is
 * used when that formatter returns null.
 */
package com.lanvofen.livecharts.detailedquote;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ComasFormatter;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.livecharts.runtime.LiveChartState;

/**
 *		Formatting for detailed quote
 */
public class IDetailedQuoteFieldFormatter {
    public IDetailedQuoteFieldFormatter() {
    }

    public String formatField(LiveChartState state, ActiveField field, DetailedQuoteModel model, DetailedQuoteProperties props) {
        String value = ""; // The value to return.
        // A null field or model yields the empty string; props is read without a check and must be
        // non-null.
        if((field == null) || (model == null)) {
            return value;
        }
        if(props.showFullPrec) {
            value = ComasFormatter.formatWithCommas(model.getActiveRecord(), field);
        } else {
            value = ActiveFieldFormatter.formatNumber(model.getActiveRecord(), field);
        }
        // The fallback runs only when the chosen formatter returns null; if no format definition
        // is found, value stays null and null is returned.
        if(value == null) {
            FormatDefinition fr = null;
            try {
                // A NullPointerException from this getter chain is swallowed, so a missing live
                // format definition leaves fr null.
                fr = model.getLiveFormatDef().getFormatDefinition();
            } catch(NullPointerException npe) {}
            if(fr != null) {
                value = ActiveFieldFormatter.formatFieldFully(model.getActiveRecord(),
                        field, model.getErgonomicName(), fr,
                        true, true, true, false, false, state.getTimeZone(), model.getTimeZoneOffset(), props.showFullPricePrec);
            }
        }
        return value;
    }
}
