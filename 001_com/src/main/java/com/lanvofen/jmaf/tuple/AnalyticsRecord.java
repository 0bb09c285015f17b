/*
 * Read view of analytics values by field, with change listeners, released through dispose.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.util.Disposable;

public interface AnalyticsRecord extends Disposable {
    double readDoubleField(com.lanvofen.jmaf.tuple.ActiveField field);
    Object readField(com.lanvofen.jmaf.tuple.ActiveField field);
    boolean hasValue(com.lanvofen.jmaf.tuple.ActiveField field);
    void addListener(AnalyticsRecordListener listener);
    void removeListener(AnalyticsRecordListener listener);
}
