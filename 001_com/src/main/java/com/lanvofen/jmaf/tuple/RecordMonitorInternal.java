/*
 * Keeps an Element for each symbol key in a Hashtable, holding at most one real-time and one
 * snapshot record, each with a state code and the time its subscription was last stamped. Running
 * totals sit beside the table: the plain counters have package access, while the countable counts
 * change through incrementCountable and decrementCountable. Element answers whether a record is
 * countable and whether it needs resubscribing, and refreshRecord drives the real-time record's
 * refresh.
 */
package com.lanvofen.jmaf.tuple;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

final class RecordMonitorInternal {
   /**
    * Keys are symbol strings and values are Element objects; a missing key means no entry for that
    * symbol.
    */
   Hashtable elementsBySymbol = new Hashtable();
   /**
    * Package-access counters with no update logic in this class.
    */
   int realTimeRecordCount = 0;
   int countableRealTimeCount = 0;
   int snapshotRecordCount = 0;
   private int countableSnapshotCount = 0;

   /**
    * Returns one name per entry: the symbol field of the real-time record, else of the snapshot
    * record, else the key, so the length always equals getSymbolCount. The order follows Hashtable
    * iteration.
    */
   public final String[] getSymbols() {
      return this.getSymbols_v2();
   }

   public final int getSymbolCount() {
      return this.elementsBySymbol.size();
   }

   /**
    * Sums both plain counters; with 3 real-time and 2 snapshot records it returns 5.
    */
   public final int getTotalRecordCount() {
      return this.realTimeRecordCount + this.snapshotRecordCount;
   }

   public final int getTotalRealTimeCount() {
      return this.realTimeRecordCount;
   }

   public final int getTotalSnapshotCount() {
      return this.snapshotRecordCount;
   }

   public final int getCountableTotalCount() {
      return this.countableRealTimeCount + this.countableSnapshotCount;
   }

   public final int getCountableRealTimeCount() {
      return this.countableRealTimeCount;
   }

   public final int getCountableSnapshotCount() {
      return this.countableSnapshotCount;
   }

   /**
    * Returns null when the symbol has no entry.
    */
   RecordMonitorInternal.Element getElement(String symbol) {
      return (RecordMonitorInternal.Element)this.elementsBySymbol.get(symbol);
   }

   private String[] getSymbols_v1() {
      String[] symbols = new String[this.elementsBySymbol.keySet().size()];
      int index = 0;

      for(String key : (Set<String>)this.elementsBySymbol.keySet()) {
         RecordMonitorInternal.Element element = (RecordMonitorInternal.Element)this.elementsBySymbol.get(key);
         symbols[index++] = element.getSymbolName(false, true);
      }

      return symbols;
   }

   private String[] getSymbols_v2() {
      String[] symbols = new String[this.elementsBySymbol.keySet().size()];
      int index = 0;

      for(String key : (Set<String>)this.elementsBySymbol.keySet()) {
         RecordMonitorInternal.Element element = (RecordMonitorInternal.Element)this.elementsBySymbol.get(key);
         symbols[index++] = element.getSymbolName(true, true);
      }

      return symbols;
   }

   private String[] getSymbols_v3() {
      List list = new ArrayList();

      for(String key : (Set<String>)this.elementsBySymbol.keySet()) {
         RecordMonitorInternal.Element element;
         String symbolName;
         if((symbolName = (element = (RecordMonitorInternal.Element)this.elementsBySymbol.get(key)).getSymbolName(true, false)) != null) {
            list.add(symbolName);
         }
      }

      String[] symbols = new String[list.size()];

      for(int i = 0; i < list.size(); ++i) {
         symbols[i] = (String)list.get(i);
      }

      return symbols;
   }

   /**
    * The flag picks the counter; nothing keeps it from going below zero, so every decrement must
    * follow a matching increment.
    */
   void incrementCountable(boolean snapshot) {
      if(snapshot) {
         ++this.countableSnapshotCount;
      } else {
         ++this.countableRealTimeCount;
      }

   }

   void decrementCountable(boolean snapshot) {
      if(snapshot) {
         --this.countableSnapshotCount;
      } else {
         --this.countableRealTimeCount;
      }

   }

   final class Element {
      private String symbol;
      public RefreshableActiveRecord realTimeRecord = null;
      /**
       * Both states start at Integer.MIN_VALUE until setRecord stores a real one.
       */
      public int realTimeState;
      public RefreshableActiveRecord snapshotRecord;
      public int snapshotState;
      public long realTimeSubscribeTime;
      public long snapshotSubscribeTime;

      public Element(String symbol) {
         this.realTimeState = Integer.MIN_VALUE;
         this.snapshotRecord = null;
         this.snapshotState = Integer.MIN_VALUE;
         this.realTimeSubscribeTime = 0L;
         this.snapshotSubscribeTime = 0L;
         this.symbol = symbol;
      }

      public final boolean isEmpty() {
         return this.snapshotRecord == null && this.realTimeRecord == null;
      }

      public final boolean hasRecord(boolean snapshot) {
         if(snapshot) {
            return this.snapshotRecord != null;
         } else {
            return this.realTimeRecord != null;
         }
      }

      /**
       * Only state 1 stamps the subscribe time with the current clock; other states keep the
       * earlier stamp. Passing a null record clears that slot.
       */
      public final void setRecord(boolean snapshot, RefreshableActiveRecord record, int state) {
         if(snapshot) {
            this.snapshotRecord = record;
            this.snapshotState = state;
            if(this.snapshotState == 1) {
               this.snapshotSubscribeTime = System.currentTimeMillis();
            }
         } else {
            this.realTimeRecord = record;
            this.realTimeState = state;
            if(this.realTimeState == 1) {
               this.realTimeSubscribeTime = System.currentTimeMillis();
            }
         }

      }

      /**
       * For example, if the real-time record's symbol field is not a String but the snapshot's is
       * "X", the result is "X"; with no String anywhere and fallbackToKey false, the result is
       * null.
       */
      public final String getSymbolName(boolean fromRecord, boolean fallbackToKey) {
         Object value;
         if(fromRecord) {
            if(this.realTimeRecord != null && (value = this.realTimeRecord.readField(StandardActiveFields.symbol)) instanceof String) {
               return (String)value;
            }

            if(this.snapshotRecord != null && (value = this.snapshotRecord.readField(StandardActiveFields.symbol)) instanceof String) {
               return (String)value;
            }
         }

         return fallbackToKey?this.symbol:null;
      }

      /**
       * A snapshot record counts whenever it is present. A real-time record counts only in state 2
       * and only when its category field is not 5.
       */
      public final boolean isCountableRecord(boolean snapshot) {
         if(!this.hasRecord(snapshot)) {
            return false;
         } else if(snapshot) {
            return true;
         } else if(2 != this.realTimeState) {
            return false;
         } else {
            return this.realTimeRecord.readIntField(StandardActiveFields.category) != 5;
         }
      }

      public final boolean isSubscriptionSent() {
         if(this.realTimeRecord == null) {
            return false;
         } else {
            return this.realTimeState == 1;
         }
      }

      /**
       * Besides the timeout case, state 4 always asks for a resubscribe; every other state answers
       * false. Stamped at t, a state 1 record asked at t + 7000 ms returns true.
       */
      public final boolean needsResubscribe() {
         if(this.realTimeRecord == null) {
            return false;
         } else if(this.realTimeState == 1) {
            // A sent subscription is considered stale after six seconds without an answer.
            boolean expired = System.currentTimeMillis() - this.realTimeSubscribeTime > 6000L;
            return expired;
         } else {
            return this.realTimeState == 4;
         }
      }

      public final boolean refreshRecord() {
         if(this.realTimeRecord == null) {
            return false;
         } else {
            // A record still in state 1 has its subscription reset before the refresh.
            if(this.realTimeState == 1) {
               this.realTimeRecord.resetSubscription();
            }

            this.realTimeRecord.refresh();
            // Restamping restarts the six second window checked by needsResubscribe; the state
            // code itself is left unchanged.
            this.realTimeSubscribeTime = System.currentTimeMillis();
            return true;
         }
      }
   }
}
