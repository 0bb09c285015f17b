/*
 * Extends the market-center session so that symbols known to an external price provider are served
 * as PATS active records and time series. setAdditionalParameters loads symbol-translation
 * settings from prefixed property keys, and only there are the instruments gathered by
 * setExtPriceProvider passed to the translator, so the provider must be set before it runs.
 * getActiveRecord translates a symbol to an InstrumentExpiry, wraps the market-center record,
 * caches the result and subscribes the provider once for each underlying future; unregisterRecord
 * reverses this. updatePrice converts provider fields and posts them to the cached record through
 * EventPoster, while fetchTimeSeries and removeTimeSeries keep a per-instrument list of time
 * series matched by aggregation settings.
 */
package com.lanvofen.jmafkit.pats;

import com.lanvofen.imaf.widget.extintegration.ExtPriceProvider;
import com.lanvofen.imaf.widget.extintegration.ExtPriceSubscriber;
import com.lanvofen.imaf.widget.extintegration.Instrument;
import com.lanvofen.imaf.widget.extintegration.InstrumentExpiry;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.util.EmptyTimeSeries;
import com.lanvofen.jmaf.extintegration.DelayedActiveRecord;
import com.lanvofen.jmaf.extintegration.ExternallyUpdateableSession;
import com.lanvofen.jmaf.lang.expression.InvalidChartDataSource;
import com.lanvofen.jmaf.session.SessionInfoBean;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmafkit.marketcenter.McActiveRecord;
import com.lanvofen.jmafkit.marketcenter.McSession;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.common.CommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class PatsSession extends McSession implements ExternallyUpdateableSession {
   /**
    * Used both for parsing provider time strings and for the calendars that build DateTime values.
    */
   private static final TimeZone gmtZone = SimpleTimeZone.getTimeZone("GMT");
   private ExtPriceProvider priceProvider;
   /**
    * Collects instruments from every provider group so that setAdditionalParameters can feed them
    * to the translator.
    */
   private List instruments = new ArrayList();
   private SymbolTranslator symbolTranslator = new SymbolTranslator();
   /**
    * Maps an exposed InstrumentExpiry to a list of PatsTimeSeries that differ in their aggregation
    * settings.
    */
   private Map timeSeriesCache = new HashMap();
   /**
    * Holds one PatsActiveRecord for each exposed InstrumentExpiry. It is wrapped with
    * Collections.synchronizedMap, so each single get, put, containsKey or remove is atomic.
    */
   private Map activeRecords2 = Collections.synchronizedMap(new HashMap());
   /**
    * Maps a real future to the set of exposed instruments that are fed from it. The provider
    * subscription starts when the set grows to one member and stops when it becomes empty.
    */
   private Map subscriptions = new HashMap();

   public PatsSession(String address, int port, String username, String password) {
      // A country filter value of 0 is passed when none is given.
      this(address, port, username, password, 0);
   }

   public PatsSession(String address, int port, String username, String password, int enableCountryFilter) {
      // The same address and port serve as primary, backup and HTTP endpoints, with anonymousReal
      // true and avStrategy 2.
      this(address, port, address, port, address, port, enableCountryFilter, username, password, true, 2);
   }

   public PatsSession(String hostname, int port, String backupAddress, int backupPort, String httpAddress, int httpPort, int enableCountryFilter, String username, String password) {
      // Same as the next constructor, but with the default avStrategy of 2.
      this(hostname, port, backupAddress, backupPort, httpAddress, httpPort, enableCountryFilter, username, password, false, 2);
   }

   public PatsSession(String hostname, int port, String backupAddress, int backupPort, String httpAddress, int httpPort, int enableCountryFilter, String username, String password, int avStrategy) {
      this(hostname, port, backupAddress, backupPort, httpAddress, httpPort, enableCountryFilter, username, password, false, avStrategy);
   }

   public PatsSession(String hostname, int port, String backupAddress, int backupPort, String httpAddress, int httpPort, int enableCountryFilter, String username, String password, Boolean anonymousReal, int avStrategy) {
      super(hostname, port, backupAddress, backupPort, httpAddress, httpPort, enableCountryFilter, username, password, anonymousReal, avStrategy);
   }

   public PatsSession(SessionInfoBean sib) {
      super(sib);
   }

   @Override
   public void setAdditionalParameters(Properties params) {
      // The base settings are applied first. Keys whose prefixes this loop does not know are left
      // to the superclass.
      super.setAdditionalParameters(params);

      // Each key prefix selects the kind of symbol translation setting it carries
      for (Object keyObject : params.keySet()) {
         String key = (String)keyObject;
         String sym;
         String replacement;
         if (key.startsWith("st.")) {
            // The symbol is whatever follows the three-character prefix, so "st.ABC" with value
            // "XYZ" calls add("ABC", "XYZ").
            sym = key.substring(3);
            replacement = params.getProperty(key);
            this.symbolTranslator.add(sym, replacement);
            continue;
         }

         if (key.startsWith("pq.")) {
            sym = key.substring(3);
            // A value that is missing or not numeric falls back to a factor of 1.0.
            double pq = CommonUtils.toDouble(params.getProperty(key), 1.0D);
            this.symbolTranslator.addPriceQ(sym, pq);
            continue;
         }

         // "pqo." keys never reach the "pq." branch, because that prefix needs a dot as the third
         // character and here it is "o". The same holds for "fdo." against "fd.".
         if (key.startsWith("pqo.")) {
            sym = key.substring(4);
            double q = CommonUtils.toDouble(params.getProperty(key), 1.0D);
            this.symbolTranslator.addOptionPriceQ(sym, q);
            continue;
         }

         if (key.startsWith("fd.")) {
            sym = key.substring(3);
            this.symbolTranslator.addFormatDefinitionOverride(sym, params.getProperty(key));
            continue;
         }

         if (key.startsWith("fdo.")) {
            sym = key.substring(4);
            this.symbolTranslator.addOptionFormatDefinitionOverride(sym, params.getProperty(key));
            continue;
         }

         if (key.startsWith("sf.")) {
            sym = key.substring(3);
            replacement = params.getProperty(key);
            this.symbolTranslator.addStrikeFormat(sym, replacement);
            continue;
         }

         if (key.startsWith("sq.")) {
            sym = key.substring(3);
            double q = CommonUtils.toDouble(params.getProperty(key), 1.0D);
            this.symbolTranslator.addStrikeQ(sym, q);
            continue;
         }

         if (key.startsWith("sp.")) {
            sym = key.substring(3);
            replacement = params.getProperty(key);
            this.symbolTranslator.addSpecialExpiryTranslation(sym, replacement);
            continue;
         }

         // This is the last branch, so it needs no continue.
         if (key.startsWith("cc.")) {
            sym = key.substring(3);
            this.symbolTranslator.addContinuationDefinitionOverride(sym, params.getProperty(key));
         }
      }

      // Runs after the property settings are loaded and on every call, so instruments are added to
      // the translator again each time.
      for (Object instrument : this.instruments) {
         this.symbolTranslator.add((Instrument)instrument);
      }

   }

   public void setExtPriceProvider(ExtPriceProvider priceProvider) {
      this.priceProvider = priceProvider;
      // The provider's map groups collections of instruments. All groups are merged and the keys
      // are dropped, and a second call appends the instruments again rather than replacing them.
      Map inst = this.priceProvider.getInstruments();
      Iterator it = inst.keySet().iterator();

      while(it.hasNext()) {
         String key = (String)it.next();
         this.instruments.addAll((Collection)inst.get(key));
      }

   }

   public void updatePrice(final InstrumentExpiry instExp, Map fields) {
      this.applyPriceUpdate(instExp, fields);
      // When the future has a continuation instrument with a live record, the same fields update
      // that record as well.
      InstrumentExpiry hacks = this.getSymbolTranslator().getContinuationForFuture(instExp);
      if (hacks != null && this.activeRecords2.containsKey(hacks)) {
         this.applyPriceUpdate(hacks, fields);
      }

   }

   private void applyPriceUpdate(final InstrumentExpiry instExp, Map fields) {
      // Updates for instruments with no cached record are dropped before any conversion work.
      if (this.activeRecords2.containsKey(instExp)) {
         final Map values = new HashMap();
         Iterator it = fields.keySet().iterator();

         while(it.hasNext()) {
            // Each key must be an ExtField. Fields not named in the switch are skipped.
            ExtPriceSubscriber.ExtField field = (ExtPriceSubscriber.ExtField)it.next();
            switch(field) {
            case ASK:
               values.put(StandardActiveFields.ask, toDouble(fields.get(field)));
               break;
            case BID:
               values.put(StandardActiveFields.bid, toDouble(fields.get(field)));
               break;
            case HIGH:
               values.put(StandardActiveFields.high, toDouble(fields.get(field)));
               break;
            case LAST:
               values.put(StandardActiveFields.last, toDouble(fields.get(field)));
               break;
            case LASTTRADETIME:
               values.put(StandardActiveFields.lastTradeTime, toDateTime(fields.get(field)));
               break;
            case LOW:
               values.put(StandardActiveFields.low, toDouble(fields.get(field)));
               break;
            case OPEN:
               values.put(StandardActiveFields.open, toDouble(fields.get(field)));
               break;
            case QUOTETIME:
               values.put(StandardActiveFields.time, toDateTime(fields.get(field)));
               break;
            case TRADESIZE:
               values.put(StandardActiveFields.tradeSize, toLong(fields.get(field)));
               break;
            case VOLUME:
               values.put(StandardActiveFields.volume, toLong(fields.get(field)));
            }
         }

         // The values are converted on the calling thread, and the record is applied through
         // EventPoster. The record is looked up again inside the runnable, so a record
         // unregistered in the meantime is skipped by the null check.
         EventPoster.postRunnable(new Runnable() {
            public final void run() {
               PatsActiveRecord ar = (PatsActiveRecord)activeRecords2.get(instExp);
               if (ar != null) {
                  ar.update(values);
               }
            }
         });
      }

   }

   private static Double toDouble(Object value) {
      if (value instanceof Double) {
         // A String that does not parse, and any other type, gives NaN.
         return Double.isNaN((Double)value) ? Double.NaN : (Double)value;
      } else {
         return value instanceof String ? CommonUtils.toDouble(value, Double.NaN) : Double.NaN;
      }
   }

   private static Long toLong(Object value) {
      if (value instanceof Long) {
         return (Long)value;
      } else if (value instanceof Integer) {
         return (long)(Integer)value;
      } else if (value instanceof String) {
         return CommonUtils.toLong(value, -2147483648L);
      } else {
         // Integer.MIN_VALUE, widened to long, marks a missing or unreadable value. A Double is
         // truncated toward zero, so 12.9 becomes 12.
         return value instanceof Double ? ((Double)value).isNaN() ? -2147483648L : (long)(double)(Double)value : -2147483648L;
      }
   }

   private static DateTime toDateTime(Object value) {
      // The calendar starts at the current time in GMT. A Date replaces that time, a string is
      // read as day/month/year hours:minutes:seconds in GMT, and a parse failure or any other type
      // leaves the current time instead of throwing.
      GregorianCalendar timePrimitive = new GregorianCalendar(gmtZone);
      if (value instanceof Date) {
         timePrimitive.setTime((Date)value);
         return new DateTime(timePrimitive);
      } else {
         if (value instanceof String) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            sdf.setTimeZone(gmtZone);

            try {
               timePrimitive.setTime(sdf.parse((String)value));
               return new DateTime(timePrimitive);
            } catch (ParseException e) {
               return new DateTime(timePrimitive);
            }
         } else {
            return new DateTime(timePrimitive);
         }
      }
   }

   @Override
   public DelayedActiveRecord getDelayedActiveRecordFor(RawSymbolName rawSymbolName) {
      // Always asks for a live, non-snapshot record, so a record is created when none is cached.
      return (DelayedActiveRecord)this.getActiveRecordFor(rawSymbolName, false);
   }

   @Override
   public ActiveRecord getActiveRecord(RawSymbolName rawSymbolName, boolean snapshot) {
      String tmpname = rawSymbolName.toString();
      // Upper-casing with Locale.US keeps the lookup independent of the default locale, so letters
      // such as "i" map the same way everywhere.
      String symbol = tmpname.trim().toUpperCase(Locale.US);
      PatsActiveRecord ar = null;

      try {
         InstrumentExpiry exposed = this.symbolTranslator.getInstrumentExpiry(symbol);
         // Symbols the translator does not know get an invalid record with the default
         // description.
         if (exposed == null) {
            PatsInvalidRecord ivr = new PatsInvalidRecord(symbol);
            return ivr;
         } else {
            // Continuation symbols take their prices from the underlying future
            InstrumentExpiry real;
            // The subscription key is the real future. For an ordinary future, exposed and real
            // are the same instance.
            if ((real = this.symbolTranslator.getFutureForContinuation(exposed)) == null) {
               real = exposed;
            }

            // The market-center name is derived from the exposed instrument, not from the real
            // future.
            String symbolName = this.symbolTranslator.getESignalSymbolName(exposed);
            if (this.activeRecords2.containsKey(exposed)) {
               ar = (PatsActiveRecord)this.activeRecords2.get(exposed);
               // A cached record is reused, and clone raises its reference count before the same
               // instance is returned.
               ar.clone();
               return ar;
            } else if (snapshot) {
               // Snapshot requests never create records, so they get null when nothing is cached.
               return null;
            } else {
               ActiveRecord mcrecord = super.getActiveRecord(new RawSymbolName(symbolName), false);
               // Only McActiveRecord results are wrapped, cached and subscribed. Any other result
               // is returned untouched.
               if (mcrecord instanceof McActiveRecord) {
                  ar = new PatsActiveRecord(this, (McActiveRecord)mcrecord, exposed);
                  this.activeRecords2.put(exposed, ar);
                  Set subs = this.getSubscriptionSet(real);
                  subs.add(exposed);
                  // The provider is subscribed only for the first exposed instrument. For example,
                  // a future and its continuation end up in one set and share one subscription.
                  if (subs.size() == 1) {
                     this.priceProvider.subscribePrice(real);
                  }

                  return ar;
               } else {
                  return mcrecord;
               }
            }
         }
      } catch (RuntimeException e) {
         // Any runtime failure during translation or creation becomes an invalid record that
         // carries the exception message.
         PatsInvalidRecord ivr = new PatsInvalidRecord(symbol);
         ivr.setStatusDescription(e.getMessage());
         return ivr;
      }
   }

   @Override
   protected final TimeSeries fetchTimeSeries(RawSymbolName rawSymbolName, Aggregation aggregation, int intradayMinutes, boolean useGaplessAlgorithms, boolean showExtHours, boolean fxMode, int tickFilterType) {
      String tmpname = rawSymbolName.toString();
      String symbol = tmpname.trim().toUpperCase(Locale.US);

      try {
         InstrumentExpiry exposed = this.symbolTranslator.getInstrumentExpiry(symbol);
         if (exposed == null) {
            // An unknown symbol yields the empty series from an InvalidChartDataSource, which is
            // released once its series has been taken.
            InvalidChartDataSource data = new InvalidChartDataSource(symbol, new ChartProperties(aggregation, intradayMinutes, showExtHours, fxMode, tickFilterType));
            TimeSeries ts = data.getTimeSeries();
            data.release();
            return ts;
         } else {
            String symbolName = this.symbolTranslator.getESignalSymbolName(exposed);
            PatsTimeSeries ts = null;
            List compatibleTS;
            // The first series for an instrument starts a new list and is registered with the base
            // session.
            if (!this.timeSeriesCache.containsKey(exposed)) {
               ts = new PatsTimeSeries(this, new RawSymbolName(symbolName), aggregation, intradayMinutes, useGaplessAlgorithms, showExtHours, fxMode, tickFilterType, exposed);
               compatibleTS = new ArrayList();
               compatibleTS.add(ts);
               this.timeSeriesCache.put(exposed, compatibleTS);
               this.registerTimeSeries(new RawSymbolName(symbolName), aggregation, intradayMinutes, showExtHours, ts);
               return ts;
            } else {
               compatibleTS = (List)this.timeSeriesCache.get(exposed);
               // A key that maps to null is treated the same as a missing key.
               if (compatibleTS == null) {
                  ts = new PatsTimeSeries(this, new RawSymbolName(symbolName), aggregation, intradayMinutes, useGaplessAlgorithms, showExtHours, fxMode, tickFilterType, exposed);
                  compatibleTS = new ArrayList();
                  compatibleTS.add(ts);
                  this.timeSeriesCache.put(exposed, compatibleTS);
                  this.registerTimeSeries(new RawSymbolName(symbolName), aggregation, intradayMinutes, showExtHours, ts);
                  return ts;
               } else {
                  Iterator iterator = compatibleTS.iterator();

                  while(true) {
                     while(iterator.hasNext()) {
                        ts = (PatsTimeSeries)iterator.next();
                        // Intraday series match only on equal minutes and the same extended-hours
                        // setting, tick series only on an equal filter type, and other
                        // aggregations on aggregation alone. For example, a 5-minute intraday
                        // request against a cached 1-minute series finds no match and appends a
                        // new series.
                        if (ts.getAggregation() == aggregation) {
                           if (aggregation == Aggregation.intraday) {
                              if (ts.getIntradayMinutesAggregation() != intradayMinutes || ts.getShowAllSessions() != showExtHours) {
                                 continue;
                              }

                              // A matched series is shared, so clone raises its reference count
                              // before it is returned.
                              ts.clone();
                              return ts;
                           }

                           if (aggregation != Aggregation.tick) {
                              ts.clone();
                              return ts;
                           }

                           if (ts.getTickFilterType() == tickFilterType) {
                              ts.clone();
                              return ts;
                           }
                        }
                     }

                     ts = new PatsTimeSeries(this, new RawSymbolName(symbolName), aggregation, intradayMinutes, useGaplessAlgorithms, showExtHours, fxMode, tickFilterType, exposed);
                     compatibleTS.add(ts);
                     this.timeSeriesCache.put(exposed, compatibleTS);
                     this.registerTimeSeries(new RawSymbolName(symbolName), aggregation, intradayMinutes, showExtHours, ts);
                     return ts;
                  }
               }
            }
         }
      } catch (RuntimeException e) {
         // A runtime failure produces an empty series whose status description carries the
         // exception message.
         InvalidChartDataSource data = new InvalidChartDataSource(symbol, new ChartProperties(aggregation, intradayMinutes, showExtHours, fxMode, tickFilterType));
         TimeSeries ts = data.getTimeSeries();
         data.release();
         ((EmptyTimeSeries)ts).setStatusDescription(e.getMessage());
         return ts;
      }
   }

   public SymbolTranslator getSymbolTranslator() {
      return this.symbolTranslator;
   }

   private Set getSubscriptionSet(InstrumentExpiry ie) {
      // Sets are created on first use and never removed from the map.
      if (!this.subscriptions.containsKey(ie)) {
         this.subscriptions.put(ie, new HashSet());
      }

      return (Set)this.subscriptions.get(ie);
   }

   final void unregisterRecord(InstrumentExpiry exposed) {
      InstrumentExpiry real;
      // Resolves the real future the same way getActiveRecord does, so the removal reaches the
      // same set that recorded the subscription.
      if ((real = this.symbolTranslator.getFutureForContinuation(exposed)) == null) {
         real = exposed;
      }

      Set subs = this.getSubscriptionSet(real);
      subs.remove(exposed);
      if (this.getSubscriptionSet(real).size() == 0) {
         // The provider is unsubscribed only once the last exposed instrument leaves the set. The
         // empty set stays in the map.
         this.priceProvider.unsubscribePrice(real);
      }

      // The record is removed from the cache whether or not the subscription ended.
      this.activeRecords2.remove(exposed);
   }

   final void removeTimeSeries(InstrumentExpiry exposed, Aggregation aggregation, int intradayMinutes, boolean showExtHours, int tickFilterType) {
      // The list stays in the cache even after its last series has been removed.
      List compatibleTS = (List)this.timeSeriesCache.get(exposed);
      Iterator iterator = compatibleTS.iterator();

      while(true) {
         // Matching follows fetchTimeSeries. Only the first match is removed.
         while(iterator.hasNext()) {
            PatsTimeSeries ts = (PatsTimeSeries)iterator.next();
            if (ts.getAggregation() == aggregation) {
               if (aggregation == Aggregation.intraday) {
                  if (ts.getIntradayMinutesAggregation() != intradayMinutes || ts.getShowAllSessions() != showExtHours) {
                     continue;
                  }

                  // Breaking right after the removal keeps the iterator from being used on a list
                  // that has just changed.
                  compatibleTS.remove(ts);
                  break;
               }

               if (aggregation == Aggregation.tick && ts.getTickFilterType() != tickFilterType) {
                  continue;
               }

               compatibleTS.remove(ts);
               break;
            }
         }

         // The outer loop runs once, so the method always returns after a single pass.
         return;
      }
   }
}
