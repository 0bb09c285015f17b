package com.lanvofen.jmaf.extintegration;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;

/**
 * Called with the record and only those delayed fields that changed.
 */
public interface DelayedActiveRecordListener {
    /** 
     * Notifies about delayed fields of the record which changed. 
     */
    public void onDelayedFieldsChanged(ActiveRecord record, ActiveField[] fields);
}
