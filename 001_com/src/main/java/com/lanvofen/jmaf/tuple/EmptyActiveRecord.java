/*
 * Null-object ActiveRecord with no fields. Value reads return 0, 0.0 or null and fail a debug
 * assertion when asserts are enabled, flags and values are always absent, and record listeners are
 * ignored. Only status listeners are kept, in a SimpleStatusSource created with status 0 and
 * description "OK".
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.jmaf.util.SimpleStatusSource;
import com.lanvofen.util.Debug;

/**
 * This is empty Active Record 
 */
public final class EmptyActiveRecord implements ActiveRecord {

    /**
     * One zero-length array returned on every call, so loops over getFields do nothing.
     */
    private ActiveField[] fields = new ActiveField[0];
    private SimpleStatusSource statusSource = new
            SimpleStatusSource(this, 0, new SimpleStatusDescription("OK"));


    public final ActiveField[] getFields() {
       return fields;
    }
    public final int readIntField(ActiveField af) {
         // Should never come here because no fields are present into this record
        if (Debug.assertsEnabled) {
            // Reaching a read means a caller asked for a field this record never lists.
            Debug.assertTrue(false);
        }
        return 0;
    }
    public final double readDoubleField(ActiveField af) {
         // Should never come here because no fields are present into this record
        if (Debug.assertsEnabled) {
            Debug.assertTrue(false);
        }
        return 0.0d;
    }

    public final Object readField(ActiveField field) {
         // Should never come here because no fields are present into this record
        if (Debug.assertsEnabled) {
            Debug.assertTrue(false);
        }
        return null;
    }

    public final boolean hasGlobalFlag(ActiveField af, ActiveFieldFlag flag) {
        return false;
    }
    public final void clearGlobalFlag(ActiveField af, ActiveFieldFlag flag) {
    }

    public final boolean hasValue(ActiveField field) {
        return false;
    }

    /**
     * Record listeners are dropped because this record has no field that could change.
     */
    public final void addActiveRecordListener(ActiveRecordListener listener) {
    }

    public final void removeActiveRecordListener(ActiveRecordListener listener) {
    }


    public final void addStatusListener(StatusListener listener) {
        statusSource.addStatusListener(listener);
    }

    public final void removeStatusListener(StatusListener listener) {
       statusSource.removeStatusListener(listener);
    }

    public final int getStatus() {
        return statusSource.getStatus();
    }

    public final OpinionInfoListener getStatusDescription() {
        return statusSource.getStatusDescription();
    }

    @Override
    public final Object clone() {
        // Returns the same instance, so status listeners added to a clone land on the original.
        return this;
    }

    public final boolean amISnapshotRecord() {
        return true;
    }
    
    public final void dispose() {
    }

    public final void refresh() {
    }


}
