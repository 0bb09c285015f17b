/*
 * Wraps a RecordFunction built from the given records, fields and function, and holds the format
 * definition, ergonomic name and time zone offset in placeholder objects. The getters for the
 * record and for the three placeholders return clones, so each caller gets its own reference to
 * release. The function and the field list are returned directly. dispose releases the record and
 * each placeholder and nulls the fields, and isDisposed checks for exactly that state.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.lang.BinaryFunction;
import com.lanvofen.jmaf.lang.Function;
import com.lanvofen.jmaf.lang.UnaryFunction;
import com.lanvofen.jmaf.util.ErgonomicNamePlaceholder;
import com.lanvofen.jmaf.util.LiveFormatDefPlaceholder;
import com.lanvofen.jmaf.util.TimeZoneOffsetPlaceholder;
import com.lanvofen.util.DbgDisposable;

public class RecordFunctionDataSource implements RecordDataSource, DbgDisposable {
   private TimeZoneOffsetPlaceholder timeZoneOffsetHolder;
   private ErgonomicNamePlaceholder ergonomicNameHolder;
   private LiveFormatDefPlaceholder formatDefHolder;
   private Function function;
   private ActiveRecord record;

   public RecordFunctionDataSource(ActiveRecord[] records, ActiveField[] fields, Function function, LiveFormatDef formatDef, ErgonomicName ergonomicName, TimeZoneOffset timeZoneOffset) {
      this.ergonomicNameHolder = new ErgonomicNamePlaceholder(ergonomicName);
      this.timeZoneOffsetHolder = new TimeZoneOffsetPlaceholder(timeZoneOffset);
      this.formatDefHolder = new LiveFormatDefPlaceholder(formatDef);
      this.function = function;
      this.record = new RecordFunction(records, fields, function);
   }

   /**
    * The UnaryFunction type ties this overload to exactly one record and field.
    */
   public RecordFunctionDataSource(ActiveRecord record, ActiveField field, UnaryFunction function, LiveFormatDef formatDef, ErgonomicName ergonomicName, TimeZoneOffset timeZoneOffset) {
      this(new ActiveRecord[]{record}, new ActiveField[]{field}, function, formatDef, ergonomicName, timeZoneOffset);
   }

   /**
    * The BinaryFunction type ties this overload to exactly two records, passed in order as the
    * first and second inputs.
    */
   public RecordFunctionDataSource(ActiveRecord record, ActiveField field, ActiveRecord record1, ActiveField field1, BinaryFunction function, LiveFormatDef formatDef, ErgonomicName ergonomicName, TimeZoneOffset timeZoneOffset) {
      this(new ActiveRecord[]{record, record1}, new ActiveField[]{field, field1}, function, formatDef, ergonomicName, timeZoneOffset);
   }

   /**
    * Releases only the references this source holds; objects returned earlier by the getters came
    * from clone and are not released here.
    */
   public void dispose() {
      this.record.dispose();
      this.record = null;
      this.ergonomicNameHolder.dispose();
      this.ergonomicNameHolder = null;
      this.timeZoneOffsetHolder.dispose();
      this.timeZoneOffsetHolder = null;
      this.formatDefHolder.dispose();
      this.formatDefHolder = null;
   }

   public final boolean isDisposed() {
      // Holds only after dispose, which nulls all four fields together.
      return this.record == null && this.ergonomicNameHolder == null && this.timeZoneOffsetHolder == null && this.formatDefHolder == null;
   }

   public Function getFunction() {
      return this.function;
   }

   public ActiveRecord getRecord() {
      // Every call clones, so each caller must dispose the record it receives.
      return (ActiveRecord)this.record.clone();
   }

   public LiveFormatDef getFormatDef() {
      return (LiveFormatDef)this.formatDefHolder.clone();
   }

   public ErgonomicName getErgonomicName() {
      return (ErgonomicName)this.ergonomicNameHolder.clone();
   }

   public TimeZoneOffset getTimeZoneOffset() {
      return (TimeZoneOffset)this.timeZoneOffsetHolder.clone();
   }

   public ActiveField[] getFields() {
      // Delegates to the wrapped record, so the list depends on how that record was built.
      return this.record.getFields();
   }

   public ActiveField getDefaultField() {
      // Always last, whatever the function computes.
      return StandardActiveFields.last;
   }
}
