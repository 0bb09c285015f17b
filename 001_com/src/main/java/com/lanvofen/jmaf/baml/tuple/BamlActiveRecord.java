package com.lanvofen.jmaf.baml.tuple;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.util.Disposable;

/**
 * Active records provide values for a fixed set of fields.
 */
public interface BamlActiveRecord extends StatusSource, BamlActiveRecordFieldInterface, Disposable
{
    /**
     * The fields for which this record provides values.
     * @return The set of fields for which this record provides values. 
     */
    public ActiveField[]  getFields();
}
