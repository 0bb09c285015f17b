/*
 * Contract for turning one quote field into display text from the live-chart state, the quote
 * model and the shared display properties.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.runtime.LiveChartState;

public interface IDetailedQuoteFieldFormatter
{
    String format(LiveChartState state, ActiveField field, DetailedQuoteModel model, DetailedQuoteProperties properties);
}
