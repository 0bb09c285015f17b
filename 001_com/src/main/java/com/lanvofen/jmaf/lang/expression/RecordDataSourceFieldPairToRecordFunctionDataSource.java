/*
 * Implicit converter from a RecordDataSourceFieldPair to a RecordFunctionDataSource whose values
 * pass unchanged through the identity function.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.lang.StandardFunctions;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.RecordFunctionDataSource;
import com.lanvofen.util.Debug;

final class RecordDataSourceFieldPairToRecordFunctionDataSource implements ImplicitConvertFunction {
    
    public Class getArgumentType() {
        return RecordDataSourceFieldPair.class;
    }
    
    public Class getReturnType() {
        return RecordFunctionDataSource.class;
    }
    
    /**
     * Reports true for this conversion, unlike NonPrimitiveToPrimitiveConvert.
     */
    public boolean needsDispose() {
        return true;
    }
    
    public Object convert(Object arg) {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(arg instanceof RecordDataSourceFieldPair);
        }

        RecordDataSourceFieldPair rds = (RecordDataSourceFieldPair) arg;
        RecordDataSource ds = rds.getDataSource();
        String fieldName = rds.getField();
        ActiveRecord record = ds.getRecord();
        // The field is resolved on the source's record. The result reuses the source's format
        // definition and time zone. For source name a and field close it is named a.close, or just
        // a when the field is null.
        ActiveField ff = ActiveFieldResolver.resolve(record, fieldName);
    
        ErgonomicName ren = ds.getErgonomicName();
        CompoundErgonomicName newEN = new CompoundErgonomicName(new Object[] {ren, fieldName != null ? "." + fieldName : ""});
        
        return new RecordFunctionDataSource(
            record, ff, StandardFunctions.identity, 
            ds.getFormatDef(), newEN, ds.getTimeZoneOffset()
        );
    }
}
