/*
 * Exposes one InvalidRecord for an expression as a record data source. Each getter returns a clone
 * of that record, which is the same object with its count raised. So the record, format, name and
 * time zone views are all one instance. dispose lowers the count once, and the field list is
 * empty.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.StandardActiveFields;

public final class InvalidRecordDataSource implements RecordDataSource {
    
    private InvalidRecord record;
    
    public InvalidRecordDataSource(String expression) {
        this.record = new InvalidRecord(expression);
    }
    
    public ActiveRecord getRecord() {return (ActiveRecord) record.clone();}
    public LiveFormatDef getFormatDef() {return (LiveFormatDef) record.clone();}
    public ErgonomicName getErgonomicName() {return (ErgonomicName) record.clone();}
    public TimeZoneOffset getTimeZoneOffset() {return (TimeZoneOffset) record.clone();}
    public ActiveField[] getFields() {return record.getFields();}
    public ActiveField getDefaultField() {return StandardActiveFields.last;}
    
    public void dispose() {
        record.dispose();
    }
}
