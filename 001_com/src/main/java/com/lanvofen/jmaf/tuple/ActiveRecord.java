package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.util.Disposable;

/**
 * Field values for one requested symbol. Changes reach ActiveRecordListener as the array of
 * changed fields.
 */
public interface ActiveRecord extends StatusSource, Disposable {

    ActiveField [] getFields();
    int readIntField(ActiveField af);
    double readDoubleField(ActiveField af);
    Object readField(ActiveField field);

    boolean hasGlobalFlag(ActiveField af, ActiveFieldFlag flag);
    void clearGlobalFlag(ActiveField af, ActiveFieldFlag flag);

    /**
     * Check this before reading. EmptyActiveRecord reports false for every field.
     */
    boolean hasValue(ActiveField field);

    void addActiveRecordListener(ActiveRecordListener listener);
    void removeActiveRecordListener(ActiveRecordListener listener);
   
    void addStatusListener(StatusListener listener);
    void removeStatusListener(StatusListener listener);

    /**
     * Does not promise a new object: EmptyActiveRecord returns itself.
     */
    Object clone();

    /**
     * Checks if this record is a snapshot record.
     * @return   <code>true</code> if this record is a snapshot; <code>false</code> otherwise
     */
    boolean amISnapshotRecord();
    
    /**
     * Requests the most recent values for this record.
     */
    void refresh();
}
