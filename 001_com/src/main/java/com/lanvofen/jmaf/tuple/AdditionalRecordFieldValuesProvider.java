/*
 * Supplies values for fields a record does not carry itself, addressed by a string key plus the
 * field. Each read passes the listener to notify and two flags, and hasField checks availability
 * the same way. subscribeListener and unsubscribeField manage notification per key.
 */
package com.lanvofen.jmaf.tuple;

public interface AdditionalRecordFieldValuesProvider {
    ActiveField [] getAllProvidedFields();
    int getIntField(String key, ActiveField af, ActiveRecordListener listener, boolean cs, boolean omitWarnings);
    double getDoubleField(String key, ActiveField af, ActiveRecordListener listener, boolean cs, boolean omitWarnings);
    Object getField(String key, ActiveField af, ActiveRecordListener listener, boolean cs, boolean omitWarnings);
    /** The name some callers use for getField. */
    default Object provideValue(String key, ActiveField af, ActiveRecordListener listener, boolean cs, boolean omitWarnings) { return getField(key, af, listener, cs, omitWarnings); }
    boolean hasField(String key, ActiveField af, ActiveRecordListener listener, boolean cs);
    void unsubscribeField(String key, ActiveField af);
    void subscribeListener(String key, ActiveRecordListener listener, boolean cs);
}
