/*
 * Turns one field of the model's active record into display text, using comma formatting when full
 * precision is on and plain number formatting otherwise. Only when that gives null does it fall
 * back to full formatting with the model's live format definition, time zone and offset, so the
 * result can still be null.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ComasFormatter;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.livecharts.runtime.LiveChartState;

public final class DefaultDetailedQuoteFieldFormatter implements IDetailedQuoteFieldFormatter {
    public final String format(LiveChartState state, ActiveField af, DetailedQuoteModel model,
            DetailedQuoteProperties properties) {
        // A null field or model gives an empty string. properties is read without a check below,
        // so it must not be null.
        if (af == null || model == null) {
            return "";
        }

        String fieldStr;
        if (properties.showFullPrec) {
            fieldStr = ComasFormatter.formatWithCommas(model.getActiveRecord(), af);
        } else {
            fieldStr = ActiveFieldFormatter.formatNumber(model.getActiveRecord(), af);
        }

        if (fieldStr == null) {
            FormatDefinition formatDef = null;
            // A null anywhere along the live format chain counts as having no definition, which
            // leaves the result null.
            try {
                formatDef = model.getLiveFormatDef().getFormatDefinition();
            } catch (NullPointerException e) {
                // no live format definition available
            }
            if (formatDef != null) {
                fieldStr = ActiveFieldFormatter.formatFieldFully(model.getActiveRecord(), af,
                                                                     model.getErgonomicName(), formatDef, true, true,
                                                                     true, false, false, state.getTimeZone(),
                                                                     model.getTimeZoneOffset(),
                                                                     properties.showFullPricePrec);
            }
        }

        return fieldStr;
    }
}
