/*
 * Lets a caller ask a record for the value of a given field.
 */
package com.lanvofen.jmaf.baml.tuple;

import com.lanvofen.jmaf.tuple.ActiveField;

public interface BamlActiveRecordFieldInterface
{
    Object getFieldValue(ActiveField activeField);

}
