/*
 * Session data source that asks the record session for the countable snapshot record of its name
 * and passes true to each symbol-properties lookup. It keeps the parent's constructor, no-op
 * dispose, full standard field list and default field, and only swaps the record and property
 * lookups.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.session.Session;

public final class SessionCountableRecordDataSource extends SessionRecordDataSource {
   public SessionCountableRecordDataSource(RawSymbolName name, Session session) {
      super(name, session);
   }

   @Override
   public final ActiveRecord getRecord() {
      return this.recordSession.getCountableSnapshotRecordFor(this.name);
   }

   @Override
   public final LiveFormatDef getFormatDef() {
      return this.symbolProperties.getFormatDefinitionFor(this.name, true);
   }

   @Override
   public final ErgonomicName getErgonomicName() {
      return this.symbolProperties.getErgonomicNameFor(this.name, true);
   }

   @Override
   public final TimeZoneOffset getTimeZoneOffset() {
      return this.symbolProperties.getTimeZoneOffsetFor(this.name, true);
   }
}
