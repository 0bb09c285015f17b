/*
 * Writes a header and one row per iterator position into a buffer, and is disposed when the export
 * ends.
 */
package com.lanvofen.livecharts.applets.export;

import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.util.Disposable;

public interface IExportFormatter extends Disposable {
    void writeHeader(StringBuffer writer);
    void appendRow(StringBuffer writer, TimeSeriesIterator iterator);
}
