/*
 * Turns a record's date or time field into display text after ActiveFieldFormatter applies the
 * requested values and the time zone offset. Date-only fields get month/day/two-digit year.
 * lastTradeTime and newsStoryTime get month/day/full year plus a time, and any other field gets
 * only hour:minute:second. A null or zero time, or a year of 1969 or 1970, gives an empty string.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;

import java.text.DecimalFormat;

public final class DateTimeFormatter {
    /**
     * Pads to at least two digits but never truncates, so a four-digit year prints in full.
     */
    private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");

    DateTimeFormatter() {}

    public static String formatDateTime(ActiveRecord ar, ActiveField field, int requestedValues, TimeZoneOffset timeZoneOffset) {
        // The cast assumes the formatter returns a DateTime or null.
        DateTime date = (DateTime)ActiveFieldFormatter.getDisplayDateTime(ar, field, requestedValues, timeZoneOffset);
        String result = "";
        if ( date != null && !TradeIndicators.isZeroTime(date)) {
            // Additionally provided fields count as date-only, except newsStoryTime, which takes
            // the date-and-time branch.
            if (field == StandardActiveFields.expiration ||
                        field == StandardActiveFields.date ||
                        field == StandardActiveFields.deliveryDate ||
                        field == StandardActiveFields.maturityDate ||
                        field == StandardActiveFields.fiftyTwoWeekHighDate ||
                        field == StandardActiveFields.fiftyTwoWeekLowDate ||
                        field == StandardActiveFields.xDivDate ||
                        field == StandardActiveFields.contractHighDate ||
                        field == StandardActiveFields.contractLowDate ||
                        field == StandardActiveFields.tradingDay ||
                        (field instanceof StandardAdditionalyProvidedActiveField &&
                            field != StandardActiveFields.newsStoryTime))
            {
                // year % 100 keeps the last two digits, and the format pads 5 to 05.
                if (date.getYear() != 1969 && date.getYear() != 1970 )
                    result = twoDigitFormat.format(date.getMonth()) + "/" +
                            twoDigitFormat.format(date.getDay()) + "/" + twoDigitFormat.format(date.getYear()%100);
            } else {
                if (field == StandardActiveFields.lastTradeTime ||
                        field == StandardActiveFields.newsStoryTime) {
                    if (date.getYear() != 1969 && date.getYear() != 1970)
                        result = twoDigitFormat.format(date.getMonth()) +
                                "/" + twoDigitFormat.format(date.getDay()) +
                                "/" + twoDigitFormat.format(date.getYear()) +
                                " ";
                    else
                        result = "";
                }
                // For a 1969 or 1970 year both checks fail, so the result stays empty rather than
                // showing a bare time.
                if (date.getYear() != 1969 && date.getYear() != 1970)
                    result = result + twoDigitFormat.format(date.getHour()) +
                            ':'  + twoDigitFormat.format(date.getMinute()) +
                            ':'  + twoDigitFormat.format(date.getSecond());

             }
        }
        return result;
    }
}
