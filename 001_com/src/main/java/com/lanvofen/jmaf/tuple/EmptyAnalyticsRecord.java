/*
 * Null-object AnalyticsRecord: reads return NaN or null, hasValue is false, and listeners are
 * discarded, so none is ever notified.
 */
package com.lanvofen.jmaf.tuple;

public final class EmptyAnalyticsRecord implements AnalyticsRecord {


    public final double readDoubleField(com.lanvofen.jmaf.tuple.ActiveField field) {
        // NaN rather than 0 lets callers tell a missing value from a real zero.
        return Double.NaN;
    }

    public final Object readField(com.lanvofen.jmaf.tuple.ActiveField field) {
        return null;
    }

    public final boolean hasValue(com.lanvofen.jmaf.tuple.ActiveField field) {
        return false;
    }

    public final void addListener(com.lanvofen.jmaf.tuple.AnalyticsRecordListener listener) {
    }

    public final void removeListener(com.lanvofen.jmaf.tuple.AnalyticsRecordListener listener) {
    }

    public final void dispose() {
    }


}
