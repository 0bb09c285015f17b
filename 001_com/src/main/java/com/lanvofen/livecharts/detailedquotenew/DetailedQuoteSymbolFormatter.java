/*
 * Builds the header text from the model's active record: the symbol field is formatted together
 * with the model's ergonomic name, following the showMonthName setting.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.livecharts.runtime.LiveChartState;

public final class DetailedQuoteSymbolFormatter
        implements IDetailedQuoteFieldFormatter {
    
    public final String format(LiveChartState state, ActiveField field,
            DetailedQuoteModel model,
            DetailedQuoteProperties properties) {
        String text = "";

        ActiveRecord activeRecord;
        // A null model, or a model with no active record, yields the empty string rather than
        // null.
        if (model != null && (activeRecord = model.getActiveRecord()) != null) {
            text = ActiveFieldFormatter.formatFieldWithName(activeRecord, StandardActiveFields.symbol, model.getErgonomicName(), properties.showMonthName, false, true);
        }

        return text;
    }

}
