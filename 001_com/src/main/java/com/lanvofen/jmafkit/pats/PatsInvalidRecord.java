/*
 * Represents a symbol expression that could not be resolved, answering every data read with an
 * empty result: no fields, Integer.MIN_VALUE, NaN, null, false or a new empty list. Listener
 * registration is ignored except for status listeners, which are told status 2 when added and when
 * removed, matching what getStatus reports. Both display names come from the stored expression
 * through the language manager. The status description can be replaced after construction, for
 * example with an exception message. clone and dispose only adjust a reference count and always
 * share this one instance.
 */
package com.lanvofen.jmafkit.pats;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.extintegration.DelayedActiveRecord;
import com.lanvofen.jmaf.extintegration.DelayedActiveRecordListener;
import com.lanvofen.jmaf.extintegration.ExternalUpdateListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveFieldFlag;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PatsInvalidRecord implements ErgonomicName, LiveFormatDef, TimeZoneOffset, DelayedActiveRecord, ActiveRecord {
   /**
    * Shared by all instances and used only to build the display name.
    */
   private static LanguageManager languageManager = LanguageManager.getInstance();
   private String expression;
   /**
    * Starts at 1 for the creator. clone adds one and dispose takes one away, but nothing in this
    * class reads the count.
    */
   private int refCount = 1;
   /**
    * Begins as the fixed text "Invalid Expression" until setStatusDescription replaces it.
    */
   private OpinionInfoListener statusDescription;
   private final FormatDefinition formatDefinition;
   /**
    * Keeps listeners registered through addStatusListener. Because the status never changes, they
    * are only called at add and remove time.
    */
   private FastVector statusListeners;

   public PatsInvalidRecord(String expression) {
      this.statusDescription = new SimpleStatusDescription("Invalid Expression");
      this.formatDefinition = new FormatDefinition(2, 1, 1);
      this.statusListeners = new FastVector();
      this.expression = expression;
   }

   @Override
   public ActiveField[] getFields() {
      // An empty array makes any loop over the fields do nothing.
      return new ActiveField[0];
   }

   @Override
   public int readIntField(ActiveField field) {
      // Integer.MIN_VALUE is the integer result when there is no value.
      return -2147483648;
   }

   @Override
   public double readDoubleField(ActiveField field) {
      return Double.NaN;
   }

   @Override
   public Object readField(ActiveField field) {
      return null;
   }

   @Override
   public boolean hasGlobalFlag(ActiveField field, ActiveFieldFlag flag) {
      return false;
   }

   @Override
   public void clearGlobalFlag(ActiveField field, ActiveFieldFlag flag) {
   }

   @Override
   public boolean hasValue(ActiveField field) {
      return false;
   }

   @Override
   public void addActiveRecordListener(ActiveRecordListener listener) {
   }

   @Override
   public void removeActiveRecordListener(ActiveRecordListener listener) {
   }

   @Override
   public List getTickCache() {
      // Each call builds a new list, so one caller's changes never reach another caller.
      return new ArrayList();
   }

   @Override
   public DateTime getFirstTickTime() {
      return null;
   }

   @Override
   public List formTicks(Map fieldFlagOverrides) {
      return new ArrayList();
   }

   @Override
   public DateTime getFirstTime() {
      return null;
   }

   @Override
   public Collection get1minIntradayCache() {
      return new ArrayList();
   }

   @Override
   public List form1minIntradayBar(Map fieldFlagOverrides) {
      return new ArrayList();
   }

   @Override
   public List formBarsForDailyAndWeeklyMonthly(Map fieldFlagOverrides) {
      return new ArrayList();
   }

   @Override
   public void addStatusListener(StatusListener listener) {
      this.statusListeners.addElement(listener);
      // The listener is called at once with the same status that getStatus returns, so it learns
      // the state without waiting for an event.
      listener.onStatusSet(this, 2);
   }

   @Override
   public void removeStatusListener(StatusListener listener) {
      this.statusListeners.removeElement(listener);
      // Mirrors addStatusListener, so the listener's view of the status is cleared when it leaves.
      listener.onStatusCleared(this, 2);
   }

   @Override
   public boolean amISnapshotRecord() {
      return false;
   }

   @Override
   public void refresh() {
   }

   @Override
   public Object clone() {
      // Returns this same object rather than a copy. The count records how many holders share it,
      // so each clone should be paired with a dispose.
      ++this.refCount;
      return this;
   }

   @Override
   public void dispose() {
      --this.refCount;
   }

   @Override
   public int getStatus() {
      return 2;
   }

   @Override
   public OpinionInfoListener getStatusDescription() {
      return this.statusDescription;
   }

   public void setStatusDescription(String message) {
      // Swaps in a new description object, and registered status listeners are not told about the
      // change.
      this.statusDescription = new SimpleStatusDescription(message);
   }

   @Override
   public FormatDefinition getFormatDefinition() {
      return this.formatDefinition;
   }

   @Override
   public void addFormatDefinitionUpdateListener(FormatDefinitionUpdateListener listener) {
   }

   @Override
   public void removeFormatDefinitionUpdateListener(FormatDefinitionUpdateListener listener) {
   }

   @Override
   public String getShortName() {
      // The "common.invexpr" message is formatted with the expression as its only argument.
      return languageManager.format3("common.invexpr", new Object[]{this.expression});
   }

   @Override
   public String getLongName() {
      // The long name is always identical to the short name.
      return this.getShortName();
   }

   @Override
   public void addErgonomicNameListener(ErgonomicNameListener listener) {
   }

   @Override
   public void removeErgonomicNameListener(ErgonomicNameListener listener) {
   }

   @Override
   public int getOffsetFromUTCInMinutes() {
      return 0;
   }

   @Override
   public void addTimeZoneOffsetListener(TimeZoneOffsetListener listener) {
   }

   @Override
   public void removeTimeZoneOffsetListener(TimeZoneOffsetListener listener) {
   }

   @Override
   public void addDelayedActiveRecordListener(DelayedActiveRecordListener listener) {
   }

   @Override
   public void removeDelayedActiveRecordListener(DelayedActiveRecordListener listener) {
   }

   @Override
   public void addExternalUpdateListener(ExternalUpdateListener listener) {
   }

   @Override
   public void removeExternalUpdateListener(ExternalUpdateListener listener) {
   }
}
