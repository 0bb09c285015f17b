/*
 * Derives a live record from one or more input records by passing arrays of per-input values to a
 * subclass's compute method. Each read of a computed field first refreshes these arrays from the
 * inputs and advances the newest time seen, so values are pulled when read rather than cached.
 * Field-change events from an input are passed on to this record's listeners, and the inputs are
 * hooked for those events only while such listeners exist. Lifetime is reference counted: clone
 * shares this instance, and the dispose that brings the count to zero unhooks and disposes every
 * input, so this record owns its inputs.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

public abstract class RecordFunction2 extends CompositeStatus implements ActiveRecord, ActiveRecordListener, DbgDisposable {
   private DbgLeakHook leakHook = DbgLeakHook.create(this);
   /**
    * Parallel to inputFields and to the three value arrays below; index i of each belongs to the
    * same input.
    */
   private ActiveRecord[] inputRecords;
   private double[] inputValues;
   private double[] cfValues;
   private double[] gValues;
   /**
    * Newest time read from any input; it only moves forward and stays null until some input
    * reports a non-null time.
    */
   private DateTime latestTime;
   private ActiveField[] inputFields;
   /**
    * True only when every input is read through the default field; it enables the cfField and
    * akField results and selects the longer field list.
    */
   private boolean usesOnlyDefaultField;
   /**
    * Starts at one for the creator; each clone adds one and each dispose takes one away.
    */
   private int refCount = 1;
   private FastVector listeners = new FastVector();
   private static ActiveField defaultField;
   private static ActiveField cfField;
   private static ActiveField akField;
   private static ActiveField timeField;
   private static ActiveField gField;
   private static final ActiveField[] basicFields;
   private static final ActiveField[] allFields;

   /**
    * Argument checks run only when Debug.parametersChecked is on: both arrays non-null, of equal
    * nonzero length, with no null entries. The arrays are stored as passed, not copied.
    */
   public RecordFunction2(ActiveRecord[] inputRecords, ActiveField[] inputFields) {
      if(Debug.parametersChecked) {
         Debug.requireTrue(inputRecords != null);
         Debug.requireTrue(inputFields != null);
         Debug.requireTrue(inputRecords.length == inputFields.length);
         Debug.requireTrue(inputRecords.length > 0);

         for(int i = 0; i < inputRecords.length; ++i) {
            Debug.requireTrue(inputRecords[i] != null);
            Debug.requireTrue(inputFields[i] != null);
         }
      }

      this.inputRecords = inputRecords;
      this.inputFields = inputFields;
      this.usesOnlyDefaultField = true;

      int i;
      // For fields {last, last} the flag stays true; for {last, time} the loop clears it at index
      // 1 and stops.
      for(i = 0; i < inputFields.length; ++i) {
         if(inputFields[i] != defaultField) {
            this.usesOnlyDefaultField = false;
            break;
         }
      }

      // Status listener registration lasts for the whole life of this record and is undone only in
      // the final dispose.
      for(i = 0; i < inputRecords.length; ++i) {
         inputRecords[i].addStatusListener(this);
      }

      this.inputValues = new double[this.inputRecords.length];
      this.cfValues = new double[this.inputRecords.length];
      this.gValues = new double[this.inputRecords.length];
      this.latestTime = null;
      // Fills the arrays and latestTime once, so the first read has values even before any change
      // event.
      this.updateValues();
   }

   /**
    * For each input, reads its chosen field, lastLs and prevPrice into slot i, whatever field the
    * caller asked for. A time replaces latestTime only when it is strictly later: inputs at 1000
    * and 2000 millis leave 2000, and a later 1500 is ignored.
    */
   private void updateValues() {
      for(int i = 0; i < this.inputRecords.length; ++i) {
         this.inputValues[i] = this.inputRecords[i].readDoubleField(this.inputFields[i]);
         this.cfValues[i] = this.inputRecords[i].readDoubleField(cfField);
         this.gValues[i] = this.inputRecords[i].readDoubleField(gField);
         DateTime time;
         if((time = (DateTime)this.inputRecords[i].readField(timeField)) != null && (this.latestTime == null || time.millis > this.latestTime.millis)) {
            this.latestTime = time;
         }
      }

   }

   public RecordFunction2(ActiveRecord record, ActiveField field) {
      this(new ActiveRecord[]{record}, new ActiveField[]{field});
   }

   public RecordFunction2(ActiveRecord record, ActiveField field, ActiveRecord record1, ActiveField field1) {
      this(new ActiveRecord[]{record, record1}, new ActiveField[]{field, field1});
   }

   public ActiveRecord[] getInputRecords() {
      return this.inputRecords;
   }

   public ActiveField[] getInputFields() {
      return this.inputFields;
   }

   public ActiveField[] getFields() {
      return this.usesOnlyDefaultField?allFields:basicFields;
   }

   /**
    * Receives one of the shared arrays, ordered like the inputs; the same array object is
    * overwritten on the next read, so an implementation must not keep it.
    */
   protected abstract double compute(double[] values);

   /**
    * Every field, computed or not, reads as Integer.MIN_VALUE through this method.
    */
   public int readIntField(ActiveField field) {
      return Integer.MIN_VALUE;
   }

   /**
    * Portfolio fields go to the position attached to the field itself, or give NaN when none is
    * set. Otherwise the field selects which array is computed, and cfField and akField also need
    * usesOnlyDefaultField. If compute sums, inputs with last 10 and 5 and prevPrice 8 and 4 give
    * akField 15 - 12 = 3.
    */
   public double readDoubleField(ActiveField field) {
      if(field instanceof StandardPortfolioActiveField) {
         StandardPortfolioActiveField portfolioField;
         return (portfolioField = (StandardPortfolioActiveField)field).getPortfolioPosition() != null?portfolioField.getPortfolioPosition().readDoubleField(field):Double.NaN;
      } else if(field == defaultField) {
         this.updateValues();
         return this.compute(this.inputValues);
      } else if(field == cfField && this.usesOnlyDefaultField) {
         this.updateValues();
         return this.compute(this.cfValues);
      } else if(field == gField) {
         this.updateValues();
         return this.compute(this.gValues);
      } else if(field == akField && this.usesOnlyDefaultField) {
         this.updateValues();
         return this.compute(this.inputValues) - this.compute(this.gValues);
      } else {
         return Double.NaN;
      }
   }

   /**
    * Answers true for portfolio fields, defaultField and akField only, without checking
    * usesOnlyDefaultField.
    */
   public boolean hasValue(ActiveField field) {
      return field instanceof StandardPortfolioActiveField?true:(field == defaultField?true:field == akField);
   }

   /**
    * Boxes the readDoubleField results for the same cases. The time field returns latestTime
    * without a refresh, so it is only as current as the last computed read or time change event.
    */
   public Object readField(ActiveField field) {
      if(field instanceof StandardPortfolioActiveField) {
         StandardPortfolioActiveField portfolioField;
         return (portfolioField = (StandardPortfolioActiveField)field).getPortfolioPosition() != null?portfolioField.getPortfolioPosition().readField(field):null;
      } else if(field == defaultField) {
         return new Double(this.readDoubleField(field));
      } else if(field == cfField && this.usesOnlyDefaultField) {
         return new Double(this.readDoubleField(field));
      } else if(field == gField) {
         return new Double(this.readDoubleField(gField));
      } else if(field == akField && this.usesOnlyDefaultField) {
         return new Double(this.readDoubleField(akField));
      } else {
         return field == timeField?this.latestTime:null;
      }
   }

   public boolean hasGlobalFlag(ActiveField field, ActiveFieldFlag flag) {
      return false;
   }

   public void clearGlobalFlag(ActiveField field, ActiveFieldFlag flag) {
   }

   public boolean amISnapshotRecord() {
      return false;
   }

   /**
    * Nothing to do here, because every computed read pulls fresh values from the inputs.
    */
   public void refresh() {
   }

   public void addActiveRecordListener(ActiveRecordListener listener) {
      if(Debug.parametersChecked) {
         Debug.requireTrue(listener != null);
      }

      // The input records are only listened to while this record has listeners of its own.
      if(this.listeners.isEmpty()) {
         for(int i = 0; i < this.inputRecords.length; ++i) {
            this.inputRecords[i].addActiveRecordListener(this);
         }
      }

      this.listeners.add(listener);
   }

   public void removeActiveRecordListener(ActiveRecordListener listener) {
      if(Debug.parametersChecked) {
         Debug.requireTrue(listener != null);
         Debug.requireTrue(this.listeners.contains(listener));
      }

      this.listeners.remove(listener);
      // Must balance addActiveRecordListener: the last removal unhooks every input, just as the
      // first addition hooked them.
      if(this.listeners.isEmpty()) {
         for(int i = 0; i < this.inputRecords.length; ++i) {
            this.inputRecords[i].removeActiveRecordListener(this);
         }
      }

   }

   // Shares this instance and increases its reference count.
   @Override
   public Object clone() {
      if(Debug.assertsEnabled) {
         Debug.assertTrue(this.refCount > 0);
      }

      if(Debug.leakTrackingEnabled) {
         this.leakHook.addCheckpoint();
      }

      // The same object is returned, so every clone must be paired with its own dispose.
      ++this.refCount;
      return this;
   }

   public void dispose() {
      if(Debug.assertsEnabled) {
         Debug.assertTrue(this.refCount > 0);
      }

      if(Debug.leakTrackingEnabled) {
         this.leakHook.addCheckpoint();
      }

      --this.refCount;
      // All listeners must be gone by now, as asserted. Each input is unhooked as a status
      // listener before any input is disposed.
      if(this.refCount == 0) {
         if(Debug.assertsEnabled) {
            Debug.assertTrue(this.listeners.isEmpty());
         }

         int i;
         for(i = 0; i < this.inputRecords.length; ++i) {
            this.inputRecords[i].removeStatusListener(this);
         }

         for(i = 0; i < this.inputRecords.length; ++i) {
            this.inputRecords[i].dispose();
         }
      }

   }

   /**
    * True once the count reaches zero; any later clone or dispose then fails the asserts when
    * those are enabled.
    */
   public final boolean isDisposed() {
      return this.refCount == 0;
   }

   /**
    * Time updates are taken from any record that reports the time field, not only from inputs,
    * while notification happens only for a record that is one of the inputs.
    */
   public void onFieldsChanged(ActiveRecord record, ActiveField[] fields) {
      int recordIndex;
      int fieldIndex;
      DateTime time;
      for(fieldIndex = 0; fieldIndex < fields.length; ++fieldIndex) {
         if(fields[fieldIndex] == timeField) {
            time = (DateTime)record.readField(timeField);
            if(time != null && (this.latestTime == null || time.millis > this.latestTime.millis)) {
               this.latestTime = time;
            }
         }
      }

      for(recordIndex = 0; recordIndex < this.inputRecords.length; ++recordIndex) {
         if(this.inputRecords[recordIndex] == record) {
            for(fieldIndex = 0; fieldIndex < fields.length; ++fieldIndex) {
               // Each matching field in the event triggers its own round: an event carrying both
               // the input's field and akField notifies every listener twice, each time with this
               // record and its full getFields list.
               if(this.inputFields[recordIndex] == fields[fieldIndex] || akField == fields[fieldIndex] || cfField == fields[fieldIndex]) {
                  // The size is read once, so a listener added during this round is first called
                  // in the next one.
                  int listenerCount = this.listeners.size();

                  ActiveRecordListener listener;
                  for(int listenerIndex = 0; listenerIndex < listenerCount; ++listenerIndex) {
                     (listener = (ActiveRecordListener)this.listeners.get(listenerIndex)).onFieldsChanged(this, this.getFields());
                  }
               }
            }
         }
      }

   }

   static {
      // Maps each role onto a standard field. The arrays are built afterwards because they copy
      // the field references current at that moment.
      defaultField = StandardActiveFields.last;
      cfField = StandardActiveFields.lastLs;
      akField = StandardActiveFields.change;
      timeField = StandardActiveFields.time;
      gField = StandardActiveFields.prevPrice;
      basicFields = new ActiveField[]{defaultField, timeField};
      allFields = new ActiveField[]{defaultField, akField, timeField, cfField};
   }
}
