/*
 * Exposes one constant double as a record data source. It owns a single ConstDoubleRecord and
 * hands it out in each of that record's roles. Every getter returns the same record through clone,
 * which raises its shared count instead of making a copy.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.StandardActiveFields;

public final class ConstDoubleRecordDataSource implements RecordDataSource {

    private ConstDoubleRecord record;

    public ConstDoubleRecordDataSource(final double value) {
        this.record = new ConstDoubleRecord(value);
    }

    public final ActiveRecord getRecord() {

        // Each call adds a holder to the shared record; the cast only narrows it to the interface
        // the caller asked for.
        return (ActiveRecord) this.record.clone();

    }

    public final LiveFormatDef getFormatDef() {

        return (LiveFormatDef) this.record.clone();

    }

    public final ErgonomicName getErgonomicName() {

        return (ErgonomicName) this.record.clone();

    }

    public final TimeZoneOffset getTimeZoneOffset() {

        return (TimeZoneOffset) this.record.clone();

    }

    public final ActiveField[] getFields() {

        return this.record.getFields();

    }

    public final ActiveField getDefaultField() {

        return StandardActiveFields.VALUE;

    }

    public final void dispose() {

        // Gives back the count this source took when it created the record; the counts taken by
        // the getters are separate.
        this.record.dispose();

    }

}
