/*
 * Formats chart bars as comma-separated lines holding a "YYMMDD" date, an "HHMM" time, and open,
 * high, low, close and volume to four decimals, plus a header line. Both methods insert at the
 * start of the buffer, so rows must be added newest first and the header last to get oldest-first
 * rows under the header, which is the order TimeSeriesDataExporter uses.
 */
package com.lanvofen.livecharts.applets.export;

import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;

import java.text.DecimalFormat;
import java.util.Calendar;

public final class AsciiBarExportFormatter implements IExportFormatter {
    private DecimalFormat priceFormat = new DecimalFormat("0.0000");
    private DateTimeFormat dateTimeFormat = new DateTimeFormat("YYMMDD", "HHMM");
    /**
     * Picks the time shift in appendRow: 0 adds the machine's current zone and daylight offset, 1
     * adds the symbol's exchange offset, and any other value, such as 2, leaves times unchanged.
     */
    private int timeZoneMode = 2;
    private TimeZoneOffset timeZoneOffset;

    public AsciiBarExportFormatter(int timeZoneMode, TimeZoneOffset timeZoneOffset) {
        this.timeZoneMode = timeZoneMode;
        this.timeZoneOffset = timeZoneOffset;
    }

    public final void writeHeader(StringBuffer writer) {
        writer.insert(0, "Date,Time,Open,High,Low,Close,Volume\r\n");
    }

    public final void appendRow(StringBuffer writer, TimeSeriesIterator iterator) {
        DateTime dateTime = new DateTime();
        // The new DateTime is handed to the iterator's seekTo and is then used as this row's
        // timestamp.
        iterator.seekTo(dateTime);

        Calendar now = Calendar.getInstance();
        // Read from the current moment, so every row gets today's zone and daylight offset
        // whatever the bar's own date.
        long timeZoneOffsetLiveCharts = now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET);

        // mode 0: local time, mode 1: exchange time
        if (timeZoneMode == 0) {
            dateTime.setTo(dateTime.getTotalMilliseconds() + timeZoneOffsetLiveCharts);
        } else if (timeZoneMode == 1) {
            // A missing exchange offset leaves the time unshifted; an offset of -300 minutes
            // shifts it by -300*60*1000 = -18,000,000 ms.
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
        line.append(",");
        line.append(dateTimeFormat.formatTime(dateTime));
        line.append(",");
        line.append(priceFormat.format(open));
        line.append(",");
        line.append(priceFormat.format(high));
        line.append(",");
        line.append(priceFormat.format(low));
        line.append(",");
        line.append(priceFormat.format(close));
        line.append(",");
        line.append(priceFormat.format(volume));
        line.append("\r\n");

        writer.insert(0, line);
    }

    /**
     * Releases the exchange offset once; later calls do nothing since the field is nulled.
     */
    public final void dispose() {
        if (timeZoneOffset != null) {
            timeZoneOffset.dispose();
            timeZoneOffset = null;
        }
    }
}
