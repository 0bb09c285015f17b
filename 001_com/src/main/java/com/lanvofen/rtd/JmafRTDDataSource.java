/*
 * Turns RTD item strings into live JMAF data pushed to a JavaRTDServer, and shares one
 * reference-counted record among all handles that ask for the same data. subscribe parses each
 * item into a cached JmafRTDLinkInfo. It then attaches the handle to a realtime ActiveRTDRecord, a
 * SnapshotRTDRecord or a HistoricRTDRecord kept in per-kind tables, or parks it in pendingLinks
 * when a configured cap is reached. unsubscribe, the records' dispose overrides and
 * onTimeSeriesDisposed release references and promote parked links as room frees, coordinating
 * through the activationPending, unsubscribing and unsubscribingAll flags. Snapshot refreshes are
 * throttled by a sliding window of refresh timestamps, and a pseudo record can publish the
 * countdown to the next allowed refresh.
 */
package com.lanvofen.rtd;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.SimpleErgonomicName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveFieldFlag;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StandardAdditionalyProvidedActiveField;
import com.lanvofen.jmaf.tuple.StandardPortfolioActiveField;
import com.lanvofen.jmaf.tuple.StatusFlags;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.jmaf.util.RString;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.jmafkit.marketcenter.McHistoricRecord;
import com.lanvofen.jmafkit.marketcenter.TimeSeriesDisposedListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutGlobalListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;
import com.lanvofen.livecharts.runtime.LCStateChangeListener;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.stripcalculator.ExpressionRecordFactory;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.ConstDate;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * RTD data source backed by JMAF records; also listens for expression shortcut
 * changes and LiveCharts state changes.
 */
public class JmafRTDDataSource implements TimeSeriesDisposedListener,
                                          ExpressionShortcutGlobalListener,
                                          LCStateChangeListener,
                                          IJmafRTDDataSource {

/**
 * Used for the untracked time-series notice and for the traces and errors written while parsing
 * historic dates.
 */
private static final Logger logger = Logger.getLogger(JmafRTDDataSource.class);

   /**
    * JMAF session handed to every record this source creates; all record lookups go through its
    * facets.
    */
   private Session session;
   /**
    * Realtime records keyed by symbol or expression text, one per distinct key. Each additional
    * subscriber adds a reference through clone, and the record removes itself from this table when
    * its count reaches zero.
    */
   private Hashtable activeRecords = new Hashtable();
   /**
    * Snapshot records keyed by symbol name, shared and reference-counted the same way as the
    * realtime ones.
    */
   private Hashtable snapshotRecords = new Hashtable();
   /**
    * Historic records keyed by getHistoricLinkKey, so links that differ only in field share one
    * record, while a different date, aggregation, minute count or index gets its own.
    */
   private Hashtable historicRecords = new Hashtable();

   /**
    * Number of live historic records per time-series key. maxTimeSeriesRecords limits the number
    * of keys, not the sum of the values. Counts rise when a record that uses a time series is
    * created and fall through onTimeSeriesDisposed.
    */
   private Hashtable timeSeriesCounts = new Hashtable();

   /**
    * Parsed link infos keyed by the upper-cased, trimmed item, so repeated subscriptions to one
    * item share a single info and its handle list. Only valid infos are stored, and an entry is
    * dropped when its last handle unsubscribes.
    */
   private Hashtable linkInfoByItem = new Hashtable();
   /**
    * Maps each linked RTD handle (boxed Integer) to its info. Queued handles are absent until
    * promotion, which is how unsubscribe tells the two apart.
    */
   private Hashtable linkInfoByHandle = new Hashtable();

   /**
    * Link infos waiting for capacity, in arrival order. Each carries its handles and its server
    * until promoted, after which the server reference is cleared.
    */
   private FastVector pendingLinks = new FastVector();
   /**
    * Maximum accepted refreshes per window; refreshLimit or refreshWindowSeconds at zero turns
    * throttling off.
    */
   private int refreshLimit = 0;
   private int refreshWindowSeconds = 0;
   /**
    * UTC times of accepted refreshes, oldest first because refresh only appends;
    * purgeExpiredRefreshes trims the front.
    */
   private List refreshTimes;

   /**
    * Caps on linked plus queued handles, on distinct time series, on the index of index-based
    * historic links and on distinct realtime records; zero disables each one.
    */
   private int maxRealtimeRecords = 0;
   private int maxTimeSeriesRecords = 0;
   private int maxHistoricIndex = 0;
   private int maxActiveRecords = 0;

   /**
    * Registers with both singletons at once, so this instance receives their callbacks from here
    * until dispose removes it.
    */
   public JmafRTDDataSource(Session session, int maxRefreshes, int refreshWindowSeconds,
                            int maxRealtimeRecords, int maxTimeSeriesRecords,
                            int maxHistoricIndex, int maxActiveRecords) {

      this.session = session;
      this.refreshLimit = maxRefreshes;
      this.refreshWindowSeconds = refreshWindowSeconds;
      this.maxRealtimeRecords = maxRealtimeRecords;
      this.maxTimeSeriesRecords = maxTimeSeriesRecords;
      this.maxHistoricIndex = maxHistoricIndex;
      this.maxActiveRecords = maxActiveRecords;

      refreshTimes = new ArrayList();

      // register with LiveCharts
      LiveChartState.getInstance().addListener(this);

      // register with ExpressionShortcutsManager
      ExpressionShortcutsManager.getInstance().addListener(this);
   }

   /**
    * Rebuilds every realtime record so expression and shortcut items are evaluated under the new
    * shortcut definitions. The changes set itself is not consulted, so plain symbols are rebuilt
    * too.
    */
   public void shortcutsChanged(Set changes) {
      ActiveRTDRecord oldRec, newRec;
      String key;
      int refCnt;

      Enumeration keys = activeRecords.keys();
      while(keys.hasMoreElements()) {
          key = (String)keys.nextElement();
          oldRec = (ActiveRTDRecord)activeRecords.get(key);
          refCnt = oldRec.getRefCount();

          // The replacement keeps the old record's server and inherits its link table, so every
          // handle stays attached without re-subscribing.
          newRec = new ActiveRTDRecord(session, key, oldRec.getRTDServer(), this);
          newRec.copyListenersFrom(oldRec);

          // Dropping all of the old record's references lets its dispose reach zero and remove the
          // table entry for this key. The put below must come after, or that removal would discard
          // the new record. The shrinking table may also let dispose promote a queued realtime
          // link.
          for (int i = 0; i < refCnt; i++) {
              oldRec.dispose();
          }
          activeRecords.put(key, newRec);
          // The new record already holds one reference, as the creating subscriber does in
          // subscribe, so refCnt-1 clones restore the old count; e.g. three handles give one
          // initial reference plus two clones.
          for (int i = 0; i < refCnt-1; i++) {
              newRec.clone();
          }

          // Pushes every available field so linked cells show values from the rebuilt record at
          // once.
          newRec.onFieldsChanged(StandardActiveFields.getAvailableFields());


      }
   }

   /**
    * Returns true when the handle is linked or queued, and false when the item is invalid or is
    * the publisher field list. In both false cases the server receives a string for the handle
    * instead of a subscription.
    */
   public boolean subscribe(String symbol, int rtdHandle, JavaRTDServer rtdServer) {
      symbol = symbol.toUpperCase();
      JmafRTDLinkInfo info;
      // The cache key and the parsed text both use this upper-cased, trimmed form, so "ibm.last "
      // and "IBM.LAST" share one info.
      String item = symbol.toUpperCase().trim();

      // get the cached link-info
      info = (JmafRTDLinkInfo)linkInfoByItem.get(item);
      // An invalid info is not cached, so a bad item is reparsed on each attempt and its error
      // text is rebuilt.
      if (info == null) {
         info = new JmafRTDLinkInfo(item);
         if (info.isLinkValid(maxHistoricIndex)) {
            linkInfoByItem.put(item, info);
         }
      }

      // check validity of the input
      if (!info.isLinkValid(maxHistoricIndex)) {
         rtdServer.notifyRTDServerString(rtdHandle, info.getItem());
         return false;
      }

      // Realtime-count cap: with maxRealtimeRecords 100, 98 linked handles and 3 queued links, 101
      // exceeds 100, so this link is queued with its handle and server instead of being attached.
      if (!info.isPublisherInfo() && maxRealtimeRecords > 0 &&
          linkInfoByHandle.size() + pendingLinks.count() > maxRealtimeRecords) {
         info.AddHandle(rtdHandle);
         info.setRTDServer(rtdServer);
         pendingLinks.addElement(info);
         return true;
      }

      // add the link to the appropriate records
      if (!info.isPublisherInfo()) {
         if (info.isHistoric()) {

            HistoricRTDRecord record;

            // Records are shared by link key, and only a new record can add a distinct time
            // series, so the time-series cap is checked only before creation.
            String key = info.getHistoricLinkKey();
            record = (HistoricRTDRecord)historicRecords.get(key);
            if (record == null) {
               // Queued only when the link needs a time series and the cap is set and already
               // filled by other series. With a cap of 2 and series for IBM and MSFT counted, a
               // new AAPL series waits, while another IBM link proceeds.
               if (info.doesRequireTimeSeries() && maxTimeSeriesRecords > 0 &&
                   (timeSeriesCounts.size() >= maxTimeSeriesRecords) &&
                   !timeSeriesCounts.containsKey(info.getTimeSeriesKey())) {

                  info.AddHandle(rtdHandle);
                  info.setRTDServer(rtdServer);
                  pendingLinks.addElement(info);
                  return true;
               }

               record = new HistoricRTDRecord(session, info.getSymbolName(),
                  info.getAggregation(), info.getIntradayMinutes(), info.getHistoricDate(),
                  info.getHistoricIndex(),
                  key, rtdServer);

               // Only records that report using a time series are counted, and this source listens
               // for the series' disposal so the count can fall again.
               if (record.isUsingTimeSeries()) {
                  if (timeSeriesCounts.containsKey(info.getTimeSeriesKey())) {
                     timeSeriesCounts.put(info.getTimeSeriesKey(),
                        ((Integer)timeSeriesCounts.get(info.getTimeSeriesKey())).intValue() + 1);
                  } else {
                     timeSeriesCounts.put(info.getTimeSeriesKey(), 1);
                  }
                  record.addTimeSeriesDisposedListener(this);
               }
               historicRecords.put(key, record);
            } else {
               // Joining an existing record adds one reference, released by the matching dispose
               // in unsubscribe.
               record.clone();
            }

            record.AddLink(info.getField(), info);
            info.AddHandle(rtdHandle);
            linkInfoByHandle.put(rtdHandle, info);

            // Pushes the current value right away only when the record reports status 0, the
            // condition HistoricRTDRecord's constructor checks before pushing its fields, or when
            // the link is for the symbol field.
            if (record.getRecord().getStatus() == 0 ||
                info.getField() == StandardActiveFields.symbol) {

               record.onFieldsChanged(record.getRecord(), new ActiveField[] { info.getField() });
            }
         }
         else if (info.isSnapshot()) {
            // Snapshot links have no cap of their own and share one record per symbol name.
            SnapshotRTDRecord record;

            record = (SnapshotRTDRecord)snapshotRecords.get(info.getSymbolName());
            if (record == null) {
               record = new SnapshotRTDRecord(session, info.getSymbolName(), rtdServer);
               snapshotRecords.put(info.getSymbolName(), record);
            }
            else {
               record.clone();
            }

            record.AddLink(info.getField(), info);
            info.AddHandle(rtdHandle);
            linkInfoByHandle.put(rtdHandle, info);

            // Besides status 0 and the symbol field, fields of the additionally provided kind are
            // also pushed immediately.
            if (record.getRecord().getStatus() == 0 ||
                info.getField() == StandardActiveFields.symbol ||
                info.getField() instanceof StandardAdditionalyProvidedActiveField) {

               record.onFieldsChanged(record.getRecord(), new ActiveField[] { info.getField() });
            }
         }
         else {
            // Realtime links: the distinct-record cap only blocks new symbols; a subscriber to a
            // symbol that already has a record always joins it.
            ActiveRTDRecord record;

            // check the active records
            record = (ActiveRTDRecord)activeRecords.get(info.getSymbolName());
            if (record == null) {
               if (maxActiveRecords > 0 && activeRecords.size() >= maxActiveRecords) {
                  info.AddHandle(rtdHandle);
                  info.setRTDServer(rtdServer);
                  pendingLinks.addElement(info);
                  return true;
               }
               record = new ActiveRTDRecord(session, info.getSymbolName(), rtdServer, this);
               activeRecords.put(info.getSymbolName(), record);
            } else {
               record.clone();
            }

            record.AddLink(info.getField(), info);
            info.AddHandle(rtdHandle);
            linkInfoByHandle.put(rtdHandle, info);

            // Realtime links always push the current field value, whatever the record status.
            record.onFieldsChanged(record.getRecord(), new ActiveField[] { info.getField() });
         }
         return true;
      }

      // publisher info: the field list is handed to the server directly
      rtdServer.notifyRTDServerString(rtdHandle, info.getItem());
      // Publisher items never enter linkInfoByHandle, so a later unsubscribe for this handle finds
      // nothing linked and returns false.
      return false;
   }

   /**
    * Drops refresh times older than the window from the front of the list. With a 60-second window
    * at now = 1000 s, an entry at 930 s falls before the 940 s cutoff and goes, while one at 950 s
    * stops the loop.
    */
   private void purgeExpiredRefreshes() {
      DateTime now;
      DateTime expiredRefresh;

      now = DateTime.getCurrentUTCTime();

      while(refreshTimes.size() > 0) {
         // if the oldest refresh is too old, get rid of it
         expiredRefresh = (DateTime)refreshTimes.get(0);
         if (expiredRefresh.millis < now.millis - (refreshWindowSeconds * 1000)) {
            refreshTimes.remove(0);
         } else {
            break;
         }
      }
   }

   /**
    * Returns 0 when throttling is off or a refresh is still allowed; otherwise the window length
    * minus the whole seconds since the oldest retained refresh. With a limit of 3, a 60-second
    * window and the oldest of three refreshes 45.7 s ago, elapsed truncates to 45 and 15 is
    * returned.
    */
   public int secondsToRefresh() {

      DateTime now, firstRefresh;
      long elapsed;

      if (refreshLimit == 0 || refreshWindowSeconds == 0) {
         return 0;
      }

      purgeExpiredRefreshes();

      if (refreshTimes.size() < refreshLimit) {
         return 0;
      } else {
         now = DateTime.getCurrentUTCTime();
         firstRefresh = (DateTime)refreshTimes.get(0);
         elapsed = (now.millis - firstRefresh.millis) / 1000;
         return refreshWindowSeconds - (int)elapsed;
      }
   }

   /**
    * True while fewer refreshes than refreshLimit remain in the window. With refreshLimit 0 the
    * test can never pass, so refresh consults it only when throttling is on.
    */
   public boolean canRefresh() {
      purgeExpiredRefreshes();
      if (refreshTimes.size() < refreshLimit) {
         return true;
      }

      return false;
   }

   /**
    * Refreshes the snapshot records corresponding to the
    * given RTD handles
    *
    * Handles that do not correspond to snapshot records are
    * ignored.
    *
    * If the list of handles is empty, all snapshot records are
    * refreshed.
    */
   public boolean refresh(int[] rtdHandles) {
      SnapshotRTDRecord record;
      JmafRTDLinkInfo info;

      // A throttled call refuses the whole request and returns false; an accepted one is recorded
      // once, however many handles it names.
      if (refreshLimit > 0 && refreshWindowSeconds > 0) {
         if (!canRefresh()) return false;
         refreshTimes.add(DateTime.getCurrentUTCTime());
      }

      if (rtdHandles.length == 0) {
         Enumeration snapshotRecs = snapshotRecords.elements();
         while(snapshotRecs.hasMoreElements()) {
            record = (SnapshotRTDRecord)snapshotRecs.nextElement();
            record.refresh();
         }
      }
      else {
         for (int i = 0; i < rtdHandles.length; i++) {
            // Unknown handles, queued handles and non-snapshot links are skipped without affecting
            // the return value.
            info = (JmafRTDLinkInfo)linkInfoByHandle.get(rtdHandles[i]);
            if (info != null && info.isSnapshot()) {
               record = (SnapshotRTDRecord)snapshotRecords.get(info.getSymbolName());
               if (record != null) {
                  record.refresh();
               }
            }
         }
      }

      return true;
   }

   /**
    * Returns true when a linked handle was released, and false when it was only queued or unknown.
    */
   public boolean unsubscribe(int handle) {

      JmafRTDLinkInfo info;
      SnapshotRTDRecord snapshotRecord;
      ActiveRTDRecord activeRecord;
      HistoricRTDRecord historicRecord;

      info = (JmafRTDLinkInfo)linkInfoByHandle.get(handle);

      if (info == null) {
         // A queued handle is released by dropping the first queued info that holds it, together
         // with any other handles that info carries. Queued infos never took a record reference,
         // so nothing is disposed.
         for (int i = 0; i < pendingLinks.count(); i++) {
            info = (JmafRTDLinkInfo)pendingLinks.elementAt(i);
            if (info.getHandles() != null && info.getHandles().hasElement(Integer.valueOf(handle))) {
               pendingLinks.removeElementAt(i);
               break;
            }
         }
         return false;
      }

      // activationPending starts false so a record dispose below can report that it already
      // promoted a queued link; unsubscribing keeps onTimeSeriesDisposed from promoting during
      // these disposes.
      activationPending = false;
      unsubscribing = true;

      // The field link is removed only when the info's last handle goes, but one reference is
      // released per handle, mirroring the one creation or clone per handle in subscribe.
      info.RemoveHandle(handle);

      if (info.isSnapshot()) {
         snapshotRecord = (SnapshotRTDRecord)snapshotRecords.get(info.getSymbolName());
         if (snapshotRecord != null) {
            if (info.getHandles().count() == 0) {
               snapshotRecord.RemoveLink(info.getField());
            }
            snapshotRecord.dispose();
         }
      }
      else if (info.isHistoric()) {
         historicRecord = (HistoricRTDRecord)historicRecords.get(info.getHistoricLinkKey());
         if (historicRecord != null) {
            if (info.getHandles().count() == 0) {
               historicRecord.RemoveLink(info.getField());
            }
            historicRecord.dispose();
         }
      } else {
         if (!info.isPublisherInfo()) {
            activeRecord = (ActiveRTDRecord)activeRecords.get(info.getSymbolName());
            if (activeRecord != null) {

               if (info.getHandles().count() == 0) {
                  activeRecord.RemoveLink(info.getField());
               }
               activeRecord.dispose();
            }
         }
      }

      // The handle table holds boxed keys, so the handle is boxed here to match the autoboxed
      // puts.
      linkInfoByHandle.remove(Integer.valueOf(handle));
      // originalItem is the cleaned item subscribe used as the cache key, so this removes the
      // matching cache entry.
      if (info.getHandles().count() == 0) {
         linkInfoByItem.remove(info.getOriginalItem());
      }
      unsubscribing = false;

      // If no dispose activated anything, one queued link is activated here: a historic link that
      // needs no time series, a snapshot link, or a realtime link whose record exists or fits under
      // the active record cap. Other queued realtime links are handled in ActiveRTDRecord.dispose,
      // and time-series links in activatePendingTimeSeriesLink. At most one entry is taken per
      // unsubscribe.
      if (!activationPending && pendingLinks.count() > 0 && maxRealtimeRecords > 0) {
         // Gated on a realtime cap: without one, only the time-series and active-record caps queue
         // links, and the other promotion paths release those.
         int i;
         for (i=0; i<pendingLinks.count(); i++) {
            if ((((JmafRTDLinkInfo)pendingLinks.get(i)).isHistoric() &&
                 !((JmafRTDLinkInfo)pendingLinks.get(i)).doesRequireTimeSeries()) ||
                (!((JmafRTDLinkInfo)pendingLinks.get(i)).isHistoric() &&
                 ((JmafRTDLinkInfo)pendingLinks.get(i)).isSnapshot()) ||
                (((JmafRTDLinkInfo)pendingLinks.get(i)).isRealtime() &&
                 (maxActiveRecords == 0 || activeRecords.size() < maxActiveRecords ||
                  activeRecords.containsKey(((JmafRTDLinkInfo)pendingLinks.get(i)).getSymbolName())))) {
                break;
            }
         }

         // Every handle gathered while queued is mapped at once, and afterwards the info's server
         // reference is cleared, as for every promoted link.
         if (i < pendingLinks.count()) {
            info = (JmafRTDLinkInfo)pendingLinks.get(i);
            pendingLinks.removeElementAt(i);
            // Only historic links that need no time series are chosen above, and this branch
            // leaves timeSeriesCounts unchanged.
            if (info.isHistoric()) {
               String key = info.getHistoricLinkKey();

               historicRecord = (HistoricRTDRecord)historicRecords.get(key);
               if (historicRecord == null) {
                 historicRecord = new HistoricRTDRecord(session, info.getSymbolName(),
                    info.getAggregation(), info.getIntradayMinutes(), info.getHistoricDate(),
                    info.getHistoricIndex(),
                    info.getHistoricLinkKey(), info.getRTDServer());
                  historicRecords.put(key, historicRecord);
               } else {
                  historicRecord.clone();
               }

               historicRecord.AddLink(info.getField(), info);
               for(i=0; i<info.getHandles().count(); i++) {
                  linkInfoByHandle.put(info.getHandles().get(i), info);
               }

               if (historicRecord.getRecord().getStatus() == 0 ||
                   info.getField() == StandardActiveFields.symbol) {
                  historicRecord.onFieldsChanged(historicRecord.getRecord(), new ActiveField[] { info.getField() });
               }
               info.setRTDServer(null);
            }
            else if (info.isSnapshot()) {
               snapshotRecord = (SnapshotRTDRecord)snapshotRecords.get(info.getSymbolName());
               if (snapshotRecord == null) {
                  snapshotRecord = new SnapshotRTDRecord(session, info.getSymbolName(), info.getRTDServer());
                  snapshotRecords.put(info.getSymbolName(), snapshotRecord);
               }
               else {
                  snapshotRecord.clone();
               }

               snapshotRecord.AddLink(info.getField(), info);
               for(i=0; i<info.getHandles().count(); i++) {
                  linkInfoByHandle.put(info.getHandles().get(i), info);
               }

               if (snapshotRecord.getRecord().getStatus() == 0 ||
                   info.getField() == StandardActiveFields.symbol) {
                  snapshotRecord.onFieldsChanged(snapshotRecord.getRecord(), new ActiveField[] { info.getField() });
               }
               info.setRTDServer(null);
            }
            else {
               addActiveLink(info);
               info.setRTDServer(null);
            }
         }
      }

      return true;
   }

   /**
    * Releases every reference each record holds, then empties all tables and the queue.
    * unsubscribingAll keeps the dispose overrides and onTimeSeriesDisposed from promoting queued
    * links that are about to be discarded.
    */
   public void unsubscribeAll() {
      ActiveRTDRecord activeRecord;
      SnapshotRTDRecord snapshotRecord;
      HistoricRTDRecord historicRecord;

      unsubscribingAll = true;

      Enumeration activeRecs = activeRecords.elements();
      while(activeRecs.hasMoreElements()) {
         activeRecord = (ActiveRTDRecord)activeRecs.nextElement();
         // The count is read once before the loop, so each record is disposed as many times as it
         // had references, even as dispose lowers it.
         for (int n = activeRecord.getRefCount(); n > 0; n--) {
            activeRecord.dispose();
         }
      }

      Enumeration snapshotRecs = snapshotRecords.elements();
      while(snapshotRecs.hasMoreElements()) {
         snapshotRecord = (SnapshotRTDRecord)snapshotRecs.nextElement();
         for (int n = snapshotRecord.refCount; n > 0; n--) {
            snapshotRecord.dispose();
         }
      }

      Enumeration historicRecs = historicRecords.elements();
      while(historicRecs.hasMoreElements()) {
         historicRecord = (HistoricRTDRecord)historicRecs.nextElement();
         for (int n = historicRecord.refCount; n > 0; n--) {
            historicRecord.dispose();
         }
      }

      // timeSeriesCounts is not cleared here; its entries change only through
      // onTimeSeriesDisposed.
      activeRecords.clear();
      snapshotRecords.clear();
      historicRecords.clear();

      linkInfoByItem.clear();
      linkInfoByHandle.clear();

      pendingLinks.removeAllElements();

      unsubscribingAll = false;
   }

   /**
    * Removes the shortcut listener first so shortcut changes no longer reach shortcutsChanged
    * while records are released, then releases every subscription and leaves LiveChartState last.
    */
   public void dispose() {
      ExpressionShortcutsManager.getInstance().removeListener(this);

      unsubscribeAll();
      LiveChartState.getInstance().removeListener(this);
   }

   /**
    * Keeps timeSeriesCounts in step with the series disposals that historic records report.
    */
   public void onTimeSeriesDisposed(Object source, String rawSymbol, Aggregation aggregation,
                                    int intradayMinutes) {
      // Builds the key exactly as getTimeSeriesKey does: aggregation code, minutes only for
      // intraday, "!", then the trimmed, upper-cased symbol. Intraday 5-minute " ibm" yields the
      // intraday code followed by "5!IBM".
      String key = Aggregation.toCode(aggregation) +
         (aggregation == Aggregation.intraday ? intradayMinutes : "") +
         "!" + rawSymbol.trim().toUpperCase(Locale.US);

      // An untracked series is only logged, and its source keeps this listener.
      if (!timeSeriesCounts.containsKey(key)) {
         logger.info("RTDDS: TS-using symbol " + rawSymbol + " [" +
            Aggregation.toDisplayName(aggregation) +
            (aggregation == Aggregation.intraday ? intradayMinutes : "") + "] is not tracked");
         return;
      } else {
         ((McHistoricRecord)source).removeTimeSeriesDisposedListener(this);

         // Before counting down, this listener was detached from the reporting record, undoing the
         // single registration made when that record was counted.
         int cnt = ((Integer)timeSeriesCounts.get(key)).intValue();

         // A count of 3 becomes 2. At 1 the key goes, freeing a slot under maxTimeSeriesRecords;
         // that slot is offered to a queued time-series link unless an unsubscribe or
         // unsubscribeAll is in progress.
         if (cnt > 1) {
            timeSeriesCounts.put(key, cnt - 1);
         } else {
            timeSeriesCounts.remove(key);

            if (!unsubscribing && !unsubscribingAll) {
               activatePendingTimeSeriesLink();
            }
         }
      }
   }

   /**
    * Attaches a promoted realtime link, mapping every handle it gathered while queued. It does not
    * check maxActiveRecords, so callers must have made room.
    */
   private void addActiveLink(JmafRTDLinkInfo info) {
      ActiveRTDRecord activeRecord = (ActiveRTDRecord)activeRecords.get(info.getSymbolName());
      if (activeRecord == null) {
         activeRecord = new ActiveRTDRecord(session, info.getSymbolName(), info.getRTDServer(), this);
         activeRecords.put(info.getSymbolName(), activeRecord);
      } else {
         activeRecord.clone();
      }

      activeRecord.AddLink(info.getField(), info);
      for(int i=0; i<info.getHandles().count(); i++) {
         linkInfoByHandle.put(info.getHandles().get(i), info);
      }

      activeRecord.onFieldsChanged(activeRecord.getRecord(), new ActiveField[] { info.getField() });
   }

   /**
    * Attaches a promoted historic link the way subscribe does, counting its time series and
    * listening for its disposal when the new record uses one. The final push is made whatever the
    * record status.
    */
   private void addHistoricLink(JmafRTDLinkInfo info) {
      HistoricRTDRecord historicRecord = (HistoricRTDRecord)historicRecords.get(info.getHistoricLinkKey());
      if (historicRecord == null) {
         historicRecord = new HistoricRTDRecord(session, info.getSymbolName(),
            info.getAggregation(), info.getIntradayMinutes(), info.getHistoricDate(),
            info.getHistoricIndex(),
            info.getHistoricLinkKey(), info.getRTDServer());

         if (historicRecord.isUsingTimeSeries()) {
            if (timeSeriesCounts.containsKey(info.getTimeSeriesKey())) {
               timeSeriesCounts.put(info.getTimeSeriesKey(),
                  ((Integer)timeSeriesCounts.get(info.getTimeSeriesKey())).intValue() + 1);
            } else {
               timeSeriesCounts.put(info.getTimeSeriesKey(), 1);
            }
            historicRecord.addTimeSeriesDisposedListener(this);
         }

         historicRecords.put(info.getHistoricLinkKey(), historicRecord);
      } else {
         historicRecord.clone();
      }

      historicRecord.AddLink(info.getField(), info);
      for(int i=0; i<info.getHandles().count(); i++) {
         linkInfoByHandle.put(info.getHandles().get(i), info);
      }

      if (historicRecord.getRecord().getStatus() == 0 ||
          info.getField() == StandardActiveFields.symbol) {

         historicRecord.onFieldsChanged(historicRecord.getRecord(),
            new ActiveField[] { info.getField() });
      }

      historicRecord.onFieldsChanged(historicRecord.getRecord(),
         new ActiveField[] { info.getField() });

   }

   /**
    * Set by a record dispose override when it promoted a queued link, so unsubscribe skips its own
    * promotion for that call.
    */
   private boolean activationPending = false;
   /**
    * True while unsubscribe disposes records, keeping onTimeSeriesDisposed from promoting.
    */
   private boolean unsubscribing = false;
   /**
    * True during unsubscribeAll, disabling every promotion path.
    */
   private boolean unsubscribingAll = false;

   /**
    * Promotes the first queued historic link that needs a time series. It then promotes every
    * other queued link on the same symbol, aggregation and minute count, since they map to the
    * same time-series key and add no new one. Returns whether anything was promoted.
    */
   private boolean activatePendingTimeSeriesLink() {
      JmafRTDLinkInfo info;
      boolean activated = false;

      int i=0;
      for (; i<pendingLinks.count(); i++) {
         if (((JmafRTDLinkInfo)pendingLinks.get(i)).isHistoric() &&
             ((JmafRTDLinkInfo)pendingLinks.get(i)).doesRequireTimeSeries()) {
            break;
         }
      }

      if (i < pendingLinks.count()) {
         activated = true;
         info = (JmafRTDLinkInfo)pendingLinks.get(i);
         pendingLinks.removeElementAt(i);

         String sym = info.getSymbolName();
         Aggregation aggr = info.getAggregation();
         int iMins = info.getIntradayMinutes();

         addHistoricLink(info);
         info.setRTDServer(null);

         // The index advances only when nothing is removed, because removeElementAt shifts the
         // next entry into slot i.
         for (i=0; i<pendingLinks.count(); ) {
            info = (JmafRTDLinkInfo)pendingLinks.get(i);

            if (info.isHistoric() && info.doesRequireTimeSeries() &&
                info.getSymbolName().equals(sym) &&
                info.getAggregation() == aggr &&
                info.getIntradayMinutes() == iMins) {
               addHistoricLink(info);
               pendingLinks.removeElementAt(i);
            } else {
               i++;
            }
         }
      }

      return activated;
   }

   /**
    * Symbol, portfolio and parameter changes need no action here.
    */
   public void onSymbolChange(LiveChartState state) {
   }

   public void onPortfolioChange(LiveChartState state) {
   }

   /**
    * Re-pushes all fields of every realtime record when the time zone changes. Any exception ends
    * the pass silently, leaving the remaining records unpushed.
    */
   public void onTimeZoneChange(LiveChartState state) {
      try {
         BaseRTDRecord activeRecord;
         Enumeration activeRecs = activeRecords.elements();
         while(activeRecs.hasMoreElements()) {
            activeRecord = (BaseRTDRecord)activeRecs.nextElement();
            activeRecord.onFieldsChanged(
               activeRecord.getRecord(),
               StandardActiveFields.getAllFields());
         }
      } catch (Exception e) {
      }
   }

   public void onParameterChanged(LiveChartState state, String paramName, String paramOldVal,
                                  String paramNewVal) {
   }

   /**
    * Realtime record for one item. The item text picks the source: the countdown pseudo record, an
    * expression record, or the session's active record for a raw symbol.
    */
   final class ActiveRTDRecord extends BaseRTDRecord {

      private JmafRTDDataSource owner;

      public ActiveRTDRecord(Session session, String item, JavaRTDServer rtdServer, JmafRTDDataSource _o) {
         super(rtdServer, item);
         owner = JmafRTDDataSource.this;
         RecordDataSource rds;

         // This reserved item publishes secondsToRefresh through RTDSnapshotCountRecord, which is
         // given _o as its data source.
         if (item.equals("$ESRTD_SECSUNTILREFRESH")) {
            record = new RTDSnapshotCountRecord(_o, item);
            ergonomicName = new SimpleErgonomicName(item,item,0);
         }
         else if (item.startsWith("=") || (ExpressionShortcutsManager.getInstance().isShortcutName(item))) {
            // Expressions and shortcut names are built through the expression factory. The record
            // and ergonomic name are kept, and the factory's data source is disposed right away.
            rds = ExpressionRecordFactory.createRecordDataSource(session, item.toUpperCase().trim(), true);
            if (rds != null) {
               record = rds.getRecord();
               ergonomicName = rds.getErgonomicName();
               rds.dispose();
            }
         } else {
            RawSymbolName symbolName = new RawSymbolName(item);

            ActiveRecordSession activeRecordSession = (ActiveRecordSession)
               session.getFacet(ActiveRecordSession.class);

            record = activeRecordSession.getActiveRecordFor(symbolName);
            ergonomicName = ((SymbolPropertiesSession)session.getFacet(
               SymbolPropertiesSession.class )).getErgonomicNameFor(symbolName);
         }

         record.addActiveRecordListener(this);
         ergonomicName.addErgonomicNameListener(this);
         // With status 0 the record pushes the reserved marker followed by all of its fields; e.g.
         // a record with 3 fields fires an array of 4, with reserved first.
         if (record.getStatus() == 0) {
            ActiveField[] toFire;
            toFire= new ActiveField[record.getFields().length + 1];
            toFire[0] = StandardActiveFields.reserved;
            System.arraycopy(record.getFields(), 0, toFire, 1, record.getFields().length);
            onFieldsChanged(record, toFire);
         }
      }

      /**
       * After the base class drops a reference, a record at zero leaves the table. If that removal
       * brings the table just under maxActiveRecords, the first queued realtime link is attached,
       * along with all other queued realtime links on the same symbol, which share its record.
       */
      @Override
      public final void dispose() {
         super.dispose();
         if (refCount == 0) {
            JmafRTDDataSource owner = JmafRTDDataSource.this;
            owner.activeRecords.remove(fallbackName);

            // size()+1 == max holds only when the table was exactly at the cap before this
            // removal; e.g. with a cap of 50 and 49 entries left, one new symbol can now be
            // admitted.
            if (maxActiveRecords > 0 && !unsubscribingAll &&
                maxActiveRecords == owner.activeRecords.size() + 1) {
               JmafRTDLinkInfo info;
               boolean activated = false;
               int i = 0;
               for (; i<pendingLinks.count(); i++) {
                  if (!((JmafRTDLinkInfo)pendingLinks.get(i)).isHistoric() &&
                      !((JmafRTDLinkInfo)pendingLinks.get(i)).isSnapshot()) {
                     activated = true;
                     break;
                  }
               }
               if (i < pendingLinks.count()) {
                  activated = true;
                  info = (JmafRTDLinkInfo)pendingLinks.get(i);
                  pendingLinks.removeElementAt(i);

                  String sym = info.getSymbolName();
                  addActiveLink(info);
                  info.setRTDServer(null);

                  for (i=0; i<pendingLinks.count(); ) {
                     info = (JmafRTDLinkInfo)pendingLinks.get(i);

                     if (!info.isHistoric() && !info.isSnapshot() &&
                         info.getSymbolName().equals(sym)) {
                        addActiveLink(info);
                        pendingLinks.removeElementAt(i);
                     } else {
                        i++;
                     }
                  }
               }
               // Tells unsubscribe that this dispose already used the freed slot.
               activationPending = activated;
            }
         }
      }

      /**
       * Shorthand that fires changes on this record's own underlying record; shortcutsChanged uses
       * it.
       */
      public final void onFieldsChanged(ActiveField[] fieldList) {
         super.onFieldsChanged(record, fieldList);
      }

      final JavaRTDServer getRTDServer() {
         return server;
      }

      final int getRefCount() {
         return refCount;
      }

      /**
       * Takes a copy of the other record's link table, so later link changes on either record
       * leave the other's table alone, while both still refer to the same link infos.
       */
      final void copyListenersFrom(ActiveRTDRecord rec) {
         links = new Hashtable(rec.links);
      }
   }

   /**
    * Snapshot record for one symbol. It is fetched through the two-argument getActiveRecordFor
    * with true, and refetched on each refresh that follows real data.
    */
   final class SnapshotRTDRecord extends BaseRTDRecord implements ActiveRecordListener {
      /**
       * Set by any update other than a lone symbol change, so refresh does nothing until data has
       * arrived since the last fetch.
       */
      private Boolean fieldsChangedFlag;
      private Session session;

      private JmafRTDDataSource owner;

      public SnapshotRTDRecord(Session session, String item, JavaRTDServer rtdServer) {
         super(rtdServer, item);
         owner = JmafRTDDataSource.this;
         this.session = session;
         this.fieldsChangedFlag = false;

         RawSymbolName symbolName = new RawSymbolName(item);

         ActiveRecordSession activeRecordSession = (ActiveRecordSession)
            session.getFacet(ActiveRecordSession.class);

         record = activeRecordSession.getActiveRecordFor(symbolName, true);
         record.addActiveRecordListener(this);

      }

      /**
       * Replaces the underlying record: stops listening and disposes the old one before requesting
       * a new one for fallbackName, then pushes all fields if the new one already reports status
       * 0.
       */
      public final void refresh() {
         if (!fieldsChangedFlag) return;

         record.removeActiveRecordListener(this);
         record.dispose();
         fieldsChangedFlag = false;

         RawSymbolName symbolName = new RawSymbolName(fallbackName);

         ActiveRecordSession activeRecordSession = (ActiveRecordSession)
            session.getFacet(ActiveRecordSession.class);

         record = activeRecordSession.getActiveRecordFor(symbolName, true);
         record.addActiveRecordListener(this);
         if (record.getStatus() == 0) {
            onFieldsChanged(record, record.getFields());
         }
      }

      /**
       * At zero references the record leaves snapshotRecords; no queued link is promoted from
       * here.
       */
      @Override
      public final void dispose() {
         super.dispose();
         if (refCount == 0) {
            JmafRTDDataSource owner = JmafRTDDataSource.this;
            owner.snapshotRecords.remove(fallbackName);
         }
      }

      /**
       * A change list of exactly the symbol field does not mark the record as changed; any other
       * list does, e.g. {last} or {symbol, last}.
       */
      @Override
      public final void onFieldsChanged(ActiveRecord ar, ActiveField[] fieldList) {
         if ((fieldList.length != 1) || (fieldList[0] != StandardActiveFields.symbol)) {
            fieldsChangedFlag = true;
         }

         super.onFieldsChanged(ar, fieldList);
      }
   }

   /**
    * Historic record for one link key, fetched with symbol, aggregation, minutes, date and index;
    * its dispose frees time-series room for queued links.
    */
   final class HistoricRTDRecord extends BaseRTDRecord {
      private String linkKey;
      private JmafRTDDataSource owner;

      public HistoricRTDRecord(Session session, String symbol,
         Aggregation aggregation, int intradayMinutes,
         DateTime eodDate, int indexBack, String linkKey, JavaRTDServer rtdServer) {

         super(rtdServer, symbol);
         owner = JmafRTDDataSource.this;
         this.linkKey = linkKey;

         RawSymbolName symbolName = new RawSymbolName(symbol);

         ActiveRecordSession activeRecordSession = (ActiveRecordSession) session.getFacet(ActiveRecordSession.class);

         record = activeRecordSession.getHistoricRecordFor(
            symbolName, aggregation, intradayMinutes, eodDate, indexBack);

         record.addActiveRecordListener(this);
         if (record.getStatus() == 0) {
            onFieldsChanged(record, record.getFields());
         }
      }

      /**
       * False when no record was obtained; otherwise the record is asked, and it must be an
       * McHistoricRecord for the cast to succeed.
       */
      public final boolean isUsingTimeSeries() {
         if (this.record == null) {
            return false;
         }
         return ((McHistoricRecord)record).isUsingTimeSeries();
      }

      /**
       * At zero references the record leaves historicRecords by its link key. If a time-series cap
       * is set, no unsubscribeAll is running and fewer keys than the cap remain, a queued
       * time-series link is promoted and the result is stored in activationPending.
       */
      @Override
      public final void dispose() {
         super.dispose();
         if (refCount == 0) {
            JmafRTDDataSource owner = JmafRTDDataSource.this;
            HistoricRTDRecord hrec = (HistoricRTDRecord)owner.historicRecords.get(linkKey);
            owner.historicRecords.remove(linkKey);

            if (maxTimeSeriesRecords > 0 && !unsubscribingAll &&
                (timeSeriesCounts.size() < maxTimeSeriesRecords)) {
               activationPending = activatePendingTimeSeriesLink();
            }
         }
      }

      /**
       * Does nothing when no record was obtained, as isUsingTimeSeries does.
       */
      public final void addTimeSeriesDisposedListener(TimeSeriesDisposedListener _tsdl) {
         if (this.record == null) {
            return;
         }
         ((McHistoricRecord)record).addTimeSeriesDisposedListener(_tsdl);
      }

      public final void removeTimeSeriesDisposedListener(TimeSeriesDisposedListener _tsdl) {
         if (this.record == null) {
            return;
         }
         ((McHistoricRecord)record).removeTimeSeriesDisposedListener(_tsdl);
      }
   }

   /**
    * Pseudo record that publishes the seconds left until the next refresh is allowed.
    */
   final class RTDSnapshotCountRecord implements ActiveRecord, SynchronizedTimerListener {
      /**
       * The data source whose secondsToRefresh is polled.
       */
      private JmafRTDDataSource dataSource;
      private String name;
      /**
       * Last published countdown; events fire only when a tick sees a different value.
       */
      private double secondsLeft;
      private FastVector statusListeners = new FastVector();
      private FastVector recordListeners = new FastVector();
      /**
       * Starts at one for the creator: clone adds, dispose subtracts, and the timer is released at
       * zero.
       */
      private int refCount = 1;
      private int status = 0;
      private SynchronizedTimer timer;

      public RTDSnapshotCountRecord(JmafRTDDataSource dataSource, String name) {
         this.dataSource = dataSource;
         this.name = name;
         secondsLeft = 0.0;
         // Each timer tick calls onTimerTick, which polls the data source.
         timer = new SynchronizedTimer(500L, 5);
         timer.addListener(this, 500L);
      }

      /**
       * Compares the integer countdown to the stored double. A sequence of 15, 15, 14 fires one
       * event, on the move to 14, naming only the last field.
       */
      public final void onTimerTick() {
         int seconds = dataSource.secondsToRefresh();
         if (seconds == secondsLeft) {
            return;
         }
         secondsLeft = seconds;
         onFieldsChanged(this, new ActiveField[] { StandardActiveFields.last });
      }

      /**
       * Always exposes the same three fields: symbol, last and close.
       */
      public final ActiveField[] getFields() {
         return new ActiveField[] { StandardActiveFields.symbol, StandardActiveFields.last, StandardActiveFields.close };
      }

      /**
       * Every field reads as Integer.MIN_VALUE; the countdown is available only through the double
       * and object readers.
       */
      public final int readIntField(ActiveField field) {
         return Integer.MIN_VALUE;
      }

      /**
       * last and close both read the countdown; any other field reads NaN.
       */
      public final double readDoubleField(ActiveField field) {
         if (field != StandardActiveFields.last && field != StandardActiveFields.close) {
            return Double.NaN;
         }
         return secondsLeft;
      }

      /**
       * last and close give the boxed countdown, symbol gives the item name, and any other field
       * gives null.
       */
      public final Object readField(ActiveField field) {
         if (field != StandardActiveFields.last && field != StandardActiveFields.close) {
            if (field == StandardActiveFields.symbol) {
               return name;
            }
            return null;
         }
         return secondsLeft;
      }

      public final boolean hasGlobalFlag(ActiveField field, ActiveFieldFlag flag) {
         return false;
      }

      public final void clearGlobalFlag(ActiveField field, ActiveFieldFlag flag) {
      }

      /**
       * Exactly the three fields from getFields report a value.
       */
      public final boolean hasValue(ActiveField field) {
         if (field != StandardActiveFields.last && field != StandardActiveFields.close &&
             field != StandardActiveFields.symbol) {
            return false;
         }
         return true;
      }

      public final void addActiveRecordListener(ActiveRecordListener listener) {
         Debug.assertTrue(listener != null);
         recordListeners.addElement(listener);
      }

      public final void removeActiveRecordListener(ActiveRecordListener listener) {
         recordListeners.removeElement(listener);
      }

      /**
       * Forwards to every registered listener with this record as source; the record argument is
       * ignored.
       */
      public final void onFieldsChanged(ActiveRecord record, ActiveField[] fields) {
         for (int i = 0; i < recordListeners.count(); i++) {
            ActiveRecordListener listener = (ActiveRecordListener)recordListeners.get(i);
            listener.onFieldsChanged(this, fields);
         }
      }

      /**
       * The status is always 0, so a new listener is told so at once, and told it is cleared on
       * removal.
       */
      public final void addStatusListener(StatusListener listener) {
         statusListeners.addElement(listener);
         listener.onStatusSet(this, 0);
      }

      public final void removeStatusListener(StatusListener listener) {
         statusListeners.removeElement(listener);
         listener.onStatusCleared(this, 0);
      }

      /**
       * Clone shares this instance and only adds a reference.
       */
      @Override
      public final Object clone() {
         refCount++;
         return this;
      }

      /**
       * At zero the timer listener is removed and the timer dropped; further calls only lower the
       * count.
       */
      public final void dispose() {
         refCount--;
         if (refCount == 0) {
            timer.removeListener(this);
            timer = null;
         }
      }

      public final int getStatus() {
         return 0;
      }

      public final OpinionInfoListener getStatusDescription() {
         return new SimpleStatusDescription("ok");
      }

      public final boolean amISnapshotRecord() {
         return false;
      }

      public final void refresh() {
      }

      public final String getShortName() {
         return name;
      }

      public final String getLongName() {
         return name;
      }
   }

   /**
    * Parsed form of one RTD item. It holds the item's kind (realtime, snapshot, historic or
    * publisher info), symbol, field and publishing type, historic parameters, error text, and
    * every handle subscribed to it.
    */
   final class JmafRTDLinkInfo {

      private String originalItem;
      private boolean publisherInfo;
      /**
       * Holds the text returned to the RTD server for invalid items; the plain symbol.field path
       * also uses it as scratch space for the cleaned item.
       */
      private String errorMessage;
      private String symbolName;
      private String fieldName;

      private boolean valid;

      // Standard fields
      private ActiveField field;
      /**
       * One of the ept constants below; eptNone leaves the link invalid.
       */
      private int publishingType;

      // historics
      private boolean snapshot, historic;
      private Aggregation aggregation;
      private int intradayMinutes;
      private DateTime historicDate;
      private int historicIndex;
      /**
       * Set only while the link is queued, so promotion can build records for the right server.
       */
      private JavaRTDServer rtdServer;

      /**
       * Distinct boxed handles sharing this info, kept in insertion order.
       */
      private FastVector handles = new FastVector();


      /**
       * Parses the item. Empty text is an error. *Q(...) and *S(...) become symbol.field text with
       * commas turned into dots, and *S also marks a snapshot. *H(...) goes to parseHistoricSpec,
       * *P(...) accepts only FieldList, and anything else is read directly as symbol.field.
       */
      public JmafRTDLinkInfo(String item) {
         this.valid = false;
         this.snapshot = false;
         this.historic = false;
         this.publisherInfo = false;

         originalItem = item;
         errorMessage = "";
         symbolName = "";
         fieldName = "";
         // originalItem keeps the text as passed in; everything below works on the upper-cased,
         // trimmed copy.
         item = item.toUpperCase().trim();

         if ("".equals(item)) {
            errorMessage = "Expression empty";
            return;
         }

         if (item.startsWith("*Q(")) {
            if (!item.endsWith(")")) {
               errorMessage = "Missing )";
               return;
            }

            // we're going down the regular symbol/fieldname route
            item = item.substring(3, item.length() - 1).replaceAll(",", ".");

         } else if (item.startsWith("*S(")) {
            if (!item.endsWith(")")) {
               errorMessage = "Missing )";
               return;
            }

            // *S(IBM,LAST) becomes IBM.LAST, the same text the plain form would give, but flagged
            // as a snapshot.
            item = item.substring(3, item.length() - 1).replaceAll(",", ".");
            this.snapshot = true;

         } else if (item.startsWith("*H(")) {
            if (!item.endsWith(")")) {
               errorMessage = "Missing )";
               return;
            }

            parseHistoricSpec(item.substring(3, item.length() - 1));
            return;

         } else if (item.startsWith("*P(")) {
            if (!item.endsWith(")")) {
               errorMessage = "Missing )";
               return;
            }

            item = item.substring(3, item.length() - 1);
            valid = false;
            // The item is already upper-case, so the case-insensitive compare accepts any spelling
            // of FieldList.
            if (!"FieldList".equalsIgnoreCase(item)) {
               errorMessage = "Unknown Publisher Info Format";
               return;
            }

            publisherInfo = true;
            valid = true;
            return;
         }

         // Double quotes are stripped, so "IBM".LAST reads the same as IBM.LAST.
         errorMessage = item.toUpperCase().replaceAll("\"", "");

         // Splitting at the last dot keeps dotted symbols whole: BRK.A.LAST gives symbol BRK.A and
         // field LAST. No dot, or a dot in first place, means no field.
         final int lastDot = errorMessage.lastIndexOf(".");
         if (lastDot <= 0) {
            errorMessage = "Missing field";
            return;
         }
         symbolName = errorMessage.substring(0, lastDot).trim();
         fieldName = errorMessage.substring(lastDot+1,errorMessage.length()).trim();

         ActiveField found;

         // A field counts only if it is known and among the available no-RTD fields; portfolio
         // fields are then rejected too.
         found = StandardActiveFields.findField(fieldName);
         if (found != null) {
            if (!ArrayUtil.containsElement(StandardActiveFields.getAvailableNoRTDFields(), found)) {
               found = null;
            }
         }

         if (found == null) {
            errorMessage = "Unknown Field " + fieldName;
         }

         if (found != null && (found instanceof StandardPortfolioActiveField)) {
            found = null;
         }

         if (found != null) {
            this.field = found;
            publishingType = eptNone;

            // The Price test stands apart from the chain below, which has no Price case, so a
            // Price field keeps eptPrice.
            Class cls = found.getType();
            if (cls.equals(Price.class)) {
               publishingType = eptPrice;
            }
            if (cls.equals(Double.class)) {
               publishingType = eptDouble;
            } else if (cls.equals(Integer.class)) {
               publishingType = eptInteger;
            } else if (cls.equals(Long.class)) {
               publishingType = eptLong;
            } else if (cls.equals(DateTime.class)) {
               publishingType = eptDateTime;
            } else if (cls.equals(RString.class)) {
               publishingType = eptRString;
            } else if (cls.equals(Boolean.class)) {
               publishingType = eptBoolean;
            } else if (cls.equals(String.class)) {
               publishingType = eptString;
               // These String fields publish as short strings; every other String field stays
               // eptString.
               if (found == StandardActiveFields.askExchange   || found == StandardActiveFields.bidExchange ||
                   found == StandardActiveFields.tradeExchange || found == StandardActiveFields.exchange ||
                   found == StandardActiveFields.base          || found == StandardActiveFields.basecode ||
                   found == StandardActiveFields.tick          || found == StandardActiveFields.settlement) {
                  publishingType = eptShortString;
               }
            } else if (cls.equals(StatusFlags.class)) {
               publishingType = eptStatusFlags;
            }
;
            if (publishingType == eptNone) {
               errorMessage = "Unknown publishing type";
            }
            this.valid = (this.field != null && publishingType != eptNone);
         }
      }

      /**
       * Adding a handle that is already present does nothing.
       */
      public final void AddHandle(int handle) {
        if (!handles.hasElement(Integer.valueOf(handle)))
            handles.appendElement(Integer.valueOf(handle));
      }

      /**
       * Removing a handle that is not present does nothing.
       */
      public final void RemoveHandle(int handle) {
         if (handles.hasElement(Integer.valueOf(handle)))
         {
            handles.deleteElement(Integer.valueOf(handle));
         }
      }

      /**
       * Key for sharing historic records: upper-cased symbol, the date text when a non-zero date
       * is set, aggregation code, intraday minutes, "!" and the index. Two links that differ only
       * in field get the same key; a non-historic link gets the empty string.
       */
      public final String getHistoricLinkKey() {
         if (!historic) return "";

         return symbolName.trim().toUpperCase(Locale.US) +
                (historicDate != null && !TradeIndicators.isZeroTime(historicDate)?historicDate.toString():"") +
                Aggregation.toCode(aggregation) + intradayMinutes + "!" + historicIndex;
      }

      /**
       * Key for counting time series. Minutes enter only for intraday, and date and index never
       * do, so every daily link on IBM maps to one key whatever its date or index.
       */
      public final String getTimeSeriesKey() {
         if (!historic) return "";

         return Aggregation.toCode(aggregation) +
                (aggregation == Aggregation.intraday ? intradayMinutes : "") +
                "!" + symbolName.trim().toUpperCase(Locale.US);
      }

      public final void setRTDServer(JavaRTDServer rtdServer) {
         this.rtdServer = rtdServer;
      }

      public final JavaRTDServer getRTDServer() {
         return rtdServer;
      }

      /**
       * Index-based links and future dates always need a series. A past date needs one only when
       * it is recent enough for its aggregation, measured from the current time truncated to the
       * day.
       */
      public final boolean doesRequireTimeSeries() {
         if (!historic || !valid) return false;
         if (historicIndex >= 0) {
            return true;
         }

         DateTime now = DateTime.getCurrentUTCTime();
         if (historicDate.millis > now.millis) {
            return true;
         }

         now.truncateToDay();
         // Daily means on or after two days back, weekly seven days back, and monthly the first of
         // the current month. On the 15th, a monthly date on the 3rd needs a series and one from
         // last month does not. Tick and intraday past dates never do.
         if (aggregation == Aggregation.daily) {
            now.subtractDays(2);
            if (historicDate.millis < now.millis) {
               return false;
            }
            return true;
         } else if (aggregation == Aggregation.weekly) {
            now.subtractDays(7);
            if (historicDate.millis < now.millis) {
               return false;
            }
            return true;
         } else if (aggregation == Aggregation.monthly) {
            now.subtractDays(now.getDay() - 1);
            if (historicDate.millis < now.millis) {
               return false;
            }
            return true;
         } else {
            return false;
         }
      }

      /**
       * Reads SYMBOL,FIELD[,AGGREGATION[,DATE[,INDEX]]] from an already upper-cased spec. historic
       * is set before most checks, so an info rejected later still reports isHistoric. Without a
       * date the index stays 0, which makes the link index-based.
       */
      private void parseHistoricSpec(String spec) {
         valid = false;
         String[] args = spec.split(",");
         if (args.length < 2) {
            errorMessage = "Error parsing *H(" + spec + ")";
            return;
         }

         historic = true;
         symbolName = args[0].trim();
         fieldName = args[1].trim();
         // The spec arrives upper-cased, so the check is case-insensitive; OPENINTEREST is looked
         // up as OpenInt.
         if ("openinterest".equalsIgnoreCase(fieldName)) {
            fieldName = "OpenInt";
         }
         ActiveField found;

         found = StandardActiveFields.findField(fieldName);
         if (found != null) {
            if ((found instanceof StandardPortfolioActiveField)) {
               errorMessage = "Unknown field " + fieldName;
               return;
            }
            this.field = found;
            publishingType = eptNone;

            Class cls = found.getType();
            if (cls.equals(Price.class)) {
               publishingType = eptPrice;
            }
            if (cls.equals(Double.class)) {
               publishingType = eptDouble;
            } else if (cls.equals(Integer.class)) {
               publishingType = eptInteger;
            } else if (cls.equals(Long.class)) {
               publishingType = eptLong;
            } else if (cls.equals(DateTime.class)) {
               publishingType = eptDateTime;
            } else if (cls.equals(RString.class)) {
               publishingType = eptRString;
            } else if (cls.equals(Boolean.class)) {
               publishingType = eptBoolean;
            } else if (cls.equals(String.class)) {
               publishingType = eptString;
               if (found == StandardActiveFields.askExchange   || found == StandardActiveFields.bidExchange ||
                   found == StandardActiveFields.tradeExchange || found == StandardActiveFields.exchange ||
                   found == StandardActiveFields.base          || found == StandardActiveFields.basecode ||
                   found == StandardActiveFields.tick          || found == StandardActiveFields.settlement) {

                  publishingType = eptShortString;
               }
            } else if (cls.equals(StatusFlags.class)) {
               publishingType = eptStatusFlags;
            }
;
            if (publishingType == eptNone) {
               errorMessage = "Unknown publishing type for " + field;
               return;
            }

            aggregation = Aggregation.daily;

            if (args.length > 2) {
               String aggrStr = args[2].trim();
               // Minutes default to 1 once an aggregation argument exists; without one they stay
               // 0.
               intradayMinutes = 1;
               // An empty aggregation argument means daily.
               if (aggrStr.length() <= 0) aggrStr = "D";
               switch (aggrStr.charAt(0)) {
                  case 'W':
                     aggregation = Aggregation.weekly;
                     break;
                  case 'M':
                     aggregation = Aggregation.monthly;
                     break;
                  case 'T':
                     aggregation = Aggregation.tick;
                     break;
                  case 'I':
                     aggregation = Aggregation.intraday;
                     try {
                        // Minutes are the text after I, cut at a '[' or a space: "I5 [X]" gives 5,
                        // while "IX" fails parsing and invalidates the link.
                        String mins = aggrStr.substring(1).trim();
                        int loc = mins.indexOf('[');
                        if (loc != -1) mins = mins.substring(0, loc).trim();
                        loc = mins.indexOf(' ');
                        if (loc != -1) mins = mins.substring(0, loc).trim();
                        intradayMinutes = Integer.parseInt(mins);
                     } catch(NumberFormatException nfe) {
                        errorMessage = "Error parsing minutes in *H(" + spec + ")";
                        return;
                     }
                     break;
                  case 'D':
                     aggregation = Aggregation.daily;
                     break;
                  default:
                     errorMessage = "Unknown aggregation in *H(" + spec + ")";
                     return;
               }
            }

            if (args.length > 3 && args[3].trim().length() > 0) {
               double xdate;
               try {
                  // Text that is not a number becomes -1, so it falls through to the RTD date
                  // parser.
                  xdate = Double.parseDouble(args[3].trim());
               } catch(Exception e) {
                  xdate = -1;
               }
               // Numbers above this threshold are taken as serial dates through ConstDate; either
               // date form sets historicIndex to -1, marking the link date-based.
               if (xdate > 25185) {
                  // numeric (serial) date
                  ConstDate cd = new ConstDate(xdate);
                  logger.trace("Got date:" + cd.getYear() +"/"+
                     cd.getMonth() +"/"+ cd.getDay());
                  historicDate = new DateTime(cd.getYear(), cd.getMonth(), cd.getDay());
                  historicIndex = -1;
               } else {
                  DateTime rdate = new DateTime();
                  // The untrimmed argument is passed to the parser.
                  if (!JniRtdServer.ParseRTDDateTime(args[3], rdate)) {
                     errorMessage = "Error parsing date " + args[3];
                     logger.error("Error parsing RTD date: " + args[3]);
                     return;
                  } else {
                     logger.trace("Got sdate:" + rdate.getYear() +"/"+
                        rdate.getMonth() +"/"+ rdate.getDay());
                     historicDate = rdate;
                     historicIndex = -1;
                  }
               }
            }

            if (args.length > 4) {
                try {
                   // An explicit index overrides the date's -1. It is parsed untrimmed, so a space
                   // around it makes parseInt fail and leaves the link invalid.
                   historicIndex = Integer.parseInt(args[4]);
                } catch(NumberFormatException nfe) {
                   errorMessage = "Error parsing index in *H(" + spec + ")";
                   return;
                }

                if (historicIndex < 0) {
                   errorMessage = "Index must be non-negative in *H(" + spec + ")";
                   return;
                }
            }

            // valid is set only after every check has passed.
            if (CommonUtils.isEmpty((Object) symbolName)) {
               errorMessage = "Symbol is empty";
               return;
            }

            valid = true;
            return;
         } else {
            errorMessage = "Unknown field " + fieldName;
         }
      }

      /**
       * Checks index-based historic links against the given maximum index.
       */
      public final boolean isLinkValid(int maxHistoricIndex) {
         // Only valid historic links are limited. With maxHistoricIndex 100, an index-based link
         // with index 150 fails and gets an error message, index 100 passes, and any link with a
         // date passes.
         if (!historic || !valid) {
            return valid;
         }

         if (maxHistoricIndex == 0) {
            return valid;
         }

         if (this.historicDate == null || this.historicDate.millis == 0) {
            if (this.historicIndex > maxHistoricIndex) {
                errorMessage = "Historic index too big";
            }
            return (this.historicIndex <= maxHistoricIndex);
         } else {
            return true;
         }
      }

      public final boolean isSnapshot() {
         return snapshot;
      }

      public final boolean isHistoric() {
         return historic;
      }

      /**
       * Realtime means neither historic nor snapshot, so publisher-info links also count as
       * realtime.
       */
      public final boolean isRealtime() {
         return (!historic && !snapshot);
      }

      public final boolean isPublisherInfo() {
         return publisherInfo;
      }

      public final String getOriginalItem() {
         return originalItem;
      }

      /**
       * For anything but a valid publisher info this returns the error text. Otherwise it builds
       * the field list: one line per available field, "Q|type|name|abbreviation|display name",
       * using F for Price and Double, I32, I64, T, B, and S for every other type. Fixed bar lines
       * follow.
       */
      public final String getItem() {
         if (!publisherInfo || !valid) return errorMessage;

         ActiveField[] allReallyUsefulFields = com.lanvofen.jmaf.tuple.StandardActiveFields.getAvailableNoRTDFields();
            StringBuffer result = new StringBuffer();
            //first those from the StandardActiveFields
            for (ActiveField activeField : allReallyUsefulFields) {
                result.append("Q|");
                Class cls = activeField.getType();
                if (cls.equals(Price.class) || cls.equals(Double.class)) {
                    result.append("F|");
                } else if (cls.equals(Integer.class)) {
                    result.append("I32|");
                } else if (cls.equals(Long.class)) {
                    result.append("I64|");
                } else if (cls.equals(DateTime.class)) {
                    result.append("T|");
                } else if (cls.equals(Boolean.class)) {
                    result.append("B|");
                } else {
                    //case String.class
                    //case RString.class: RString is output as String
                    //etc...
                    result.append("S|");
                }
                result.append(activeField.getName()).append("|")
                        .append(activeField.getAbbreviatedName()).append("|")
                        .append(activeField.getDisplayName()).append("\n");
            }

            //then those from Bars
            result.append("T|F|Last|L|Last\n");
            result.append("T|F|Bid|B|Bid\n");
            result.append("T|F|Ask|A|Ask\n");
            // The leading letters of these bar lines match the aggregation letters
            // parseHistoricSpec accepts: T, I, D, W and M.
            result.append("TIDWM|T|BarTime|BTime|Bar Time\n");
            result.append("IDWM|F|Last|L|Last\n");
            result.append("IDWM|F|Close|C|Close\n");
            result.append("IDWM|F|Open|O|Open\n");
            result.append("IDWM|F|High|H|High\n");
            result.append("IDWM|F|Low|Lo|Low\n");
            result.append("IDWM|F|Volume|V|Volume\n");
            result.append("IDWM|F|OpenInt|OI|Open Interest\n");

            return result.toString();
      }

      public final String getSymbolName() {
         return symbolName;
      }

      public final String getFieldName() {
         return fieldName;
      }

      public final ActiveField getField() {
         return field;
      }

      public final FastVector getHandles() {
         return handles;
      }

      public final int getPublishingType() {
         return publishingType;
      }

      public final Aggregation getAggregation() {
         return aggregation;
      }

      public final int getIntradayMinutes() {
         return intradayMinutes;
      }

      public final DateTime getHistoricDate() {
         return historicDate;
      }

      public final int getHistoricIndex() {
         return historicIndex;
      }
   }

   /**
    * Publishing type codes stored in each link info; eptNone marks a field type that cannot be
    * published.
    */
   public static final int eptNone         = 0,
                           eptInteger      = 1,
                           eptLong         = 2,
                           eptPrice        = 3,
                           eptDouble       = 4,
                           eptString       = 5,
                           eptRString      = 6,
                           eptShortString  = 7,
                           eptBoolean      = 8,
                           eptDateTime     = 9,
                           eptStatusFlags  = 10;
}
