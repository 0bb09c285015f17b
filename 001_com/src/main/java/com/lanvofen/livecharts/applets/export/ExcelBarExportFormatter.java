/*
 * Formats chart bars as Excel-readable text lines with an "MM/DD/YYYY" date, an "HH:MM" time and
 * four-decimal open, high, low, close and volume, separated by a comma and a space. Rows and
 * header are inserted at the front of the buffer, so the caller adds rows newest first and the
 * header last to get an oldest-first file under the header.
 */
package com.lanvofen.livecharts.applets.export;

import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Excel compatible data export formatter
 */
public final class ExcelBarExportFormatter implements IExportFormatter {
    private DecimalFormat priceFormat = new DecimalFormat("0.0000");
    private DateTimeFormat dateTimeFormat = new DateTimeFormat("MM/DD/YYYY", "HH:MM");
    /**
     * Chooses the shift in appendRow: 0 adds the machine's current zone plus daylight offset, 1
     * adds the exchange offset, any other value such as 2 keeps the time as is.
     */
    private int timeZoneMode = 2;
    private TimeZoneOffset timeZoneOffset;

    public ExcelBarExportFormatter(int timeZoneMode, TimeZoneOffset timeZoneOffset) {
        this.timeZoneMode = timeZoneMode;
        this.timeZoneOffset = timeZoneOffset;
    }

    public final void writeHeader(StringBuffer writer) {
        writer.insert(0, "Date, Time, Open, High, Low, Close, Volume\r\n");
    }

    public final void appendRow(StringBuffer writer, TimeSeriesIterator iterator) {
        DateTime dateTime = new DateTime();
        // The fresh DateTime is passed to the iterator's seekTo and afterwards serves as the row's
        // time.
        iterator.seekTo(dateTime);

        Calendar now = Calendar.getInstance();
        // Uses the offset in force now, not the one at the bar's own date.
        long timeZoneOffsetLiveCharts = now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET);

        // mode 0: local time, mode 1: exchange time
        if (timeZoneMode == 0) {
            dateTime.setTo(dateTime.getTotalMilliseconds() + timeZoneOffsetLiveCharts);
        } else if (timeZoneMode == 1) {
            // Without an exchange offset the time stays unshifted; +60 minutes adds 60*60*1000 =
            // 3,600,000 ms.
            if (timeZoneOffset != null) {
                dateTime.setTo(dateTime.getTotalMilliseconds() +
                               (timeZoneOffset.getOffsetFromUTCInMinutes() * 60 * 1000));
            }
        }

        double open = iterator.getDoubleValue(StandardFields.open);
        double high = iterator.getDoubleValue(StandardFields.high);
        double low = iterator.getDoubleValue(StandardFields.low);
        double close = iterator.getDoubleValue(StandardFields.close);
        double volume = iterator.getDoubleValue(StandardFields.volume);

        StringBuffer line = new StringBuffer();
        line.append(dateTimeFormat.formatDate(dateTime));
        line.append(", ");
        line.append(dateTimeFormat.formatTime(dateTime));
        line.append(", ");
        line.append(priceFormat.format(open));
        line.append(", ");
        line.append(priceFormat.format(high));
        line.append(", ");
        line.append(priceFormat.format(low));
        line.append(", ");
        line.append(priceFormat.format(close));
        line.append(", ");
        line.append(priceFormat.format(volume));
        line.append("\r\n");

        writer.insert(0, line);
    }

    /**
     * Safe to call again: the offset is disposed once and the field nulled.
     */
    public final void dispose() {
        if (timeZoneOffset!=null) {
            timeZoneOffset.dispose();
            timeZoneOffset = null;
        }
    }
}
