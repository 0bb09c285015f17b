/*
 * Serves Black-Scholes analytics values for symbols by caching one analytics record per symbol and
 * pricing model, built from the session's active record for that symbol. Every field read
 * (getIntField, getDoubleField, getField, hasField) first goes through getOrCreateRecord, which
 * finds or builds the record and, when new, registers this provider as listener on the model and
 * on the record. Primary and component lookups are cached in two separate maps under the same key
 * format. Records leave the cache when subscribeListener clears a symbol or when a record reports
 * a change through onRecordChanged; models leave the tracked set when they report disposal.
 */
package com.lanvofen.jmaf.blackscholes;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.AdditionalRecordFieldValuesProvider;
import com.lanvofen.jmaf.tuple.AnalyticsRecord;
import com.lanvofen.jmaf.tuple.AnalyticsRecordListener;
import com.lanvofen.jmaf.tuple.EmptyAnalyticsRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StandardAnalyticsField;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class BlackScholesAnalyticsValueProvider implements BlackScholesListener, AdditionalRecordFieldValuesProvider, AnalyticsRecordListener {
    // -- Static Fields

    private static final Logger logger = Logger.getLogger(BlackScholesAnalyticsValueProvider.class);

    // -- Fields

    private ActiveField[] activeFields;
    /**
     * Every model this provider has registered with; a model is added on its first record lookup,
     * and membership decides whether addListener is called again.
     */
    private Set models = new HashSet();

    private ActiveRecordSession session;
    /**
     * Primary records keyed "symbol|modelKey"; component records use the same key format in
     * secondaryRecordsByKey, so one symbol and model can have an entry in each map.
     */
    private Map recordsByKey = new HashMap();
    private Map secondaryRecordsByKey = new HashMap();

    // -- Static Properties

    private static String[] alternateUnderlierExtensions = new String[0];

    /**
     * Splits the comma-separated property into the extension list; before the first call the list
     * is empty, and an empty property value leaves the previous list in place.
     */
    public static void configure(Properties props) {
        String val;
        if ((val = props.getProperty("blacksholes.alternate-underlier-extensions", "-QB,-BT")) != null && !"".equals(val)) {
            alternateUnderlierExtensions = CommonUtils.split(val, ",");
        }
    }

    static String[] getAlternateUnderlierExtensions() {
        return alternateUnderlierExtensions;
    }

    // ----------------------------------------------------------------------
    // BlackScholesAnalyticsValueProvider Interface
    // ----------------------------------------------------------------------

    public BlackScholesAnalyticsValueProvider(ActiveField[] activeFields, ActiveRecordSession session) {
        this.activeFields = activeFields;
        this.session = session;
    }

    public ActiveField[] getAllProvidedFields() {
        return activeFields;
    }


    /**
     * Looks the record up by symbol and model key in the map chosen by isComponent, and on a miss
     * builds it from the session's active record and caches it; doSubscribe is not read here.
     */
    private AnalyticsRecord getOrCreateRecord(String symbol, ActiveField field, ActiveRecordListener listener, boolean isComponent, boolean doSubscribe) {
        // Precondition: the field must be a StandardAnalyticsField whose analytics model is a
        // BlackScholesModel, otherwise the cast throws ClassCastException.
        BlackScholesModel model = ((BlackScholesModel) ((StandardAnalyticsField) field).getAnalyticsModel());

        if (model == null) {
            model = BlackScholesModel.getDefaultModel();
        }

        if (!models.contains(model)) {
            models.add(model);
            model.addListener(this);
        }


        // For symbol "XYZ" the key is "XYZ|" followed by the model's key text; the model key is
        // taken at creation time, so a later change to the model produces a different key for new
        // lookups.
        String key = symbol + "|" + model.toString();
        AnalyticsRecord record = isComponent ? (AnalyticsRecord) secondaryRecordsByKey.get(key) : (AnalyticsRecord) recordsByKey.get(key);

        if (record == null) {
            // Only reached on a cache miss, so a cached symbol skips the session lookup entirely.
            ActiveRecord delegate = session.getActiveRecordFor(new RawSymbolName(symbol), isComponent);

            Integer eVal = (Integer) delegate.readField(StandardActiveFields.category);

            // only an unknown category or categories 3 and 5 get calculated values
            if (eVal != null && eVal.intValue() != 3 && eVal.intValue() != 5) {
                record = new EmptyAnalyticsRecord();
                logger.info("EmptyRecord created for " + symbol + " and model " + model.toString());
            } else {
                record = new BlackScholesRecord(symbol, model, delegate, session, listener);
            }

            if (isComponent) {
                secondaryRecordsByKey.put(key, record);
            } else {
                recordsByKey.put(key, record);
            }
            // Registered so onRecordChanged can evict the record from the cache.
            record.addListener(this);

            // The delegate is disposed right after the record is built from it and is not stored
            // by this provider.
            delegate.dispose();
        }
        return record;
    }


    // ----------------------------------------------------------------------
    // AdditionalRecordFieldValuesProvider Interface
    // ----------------------------------------------------------------------

    public final int getIntField(String symbol, ActiveField field, ActiveRecordListener listener, boolean doKick, boolean isComponent) {
        // Only makes sure the record exists; the returned value is Integer.MIN_VALUE for every
        // field.
        getOrCreateRecord(symbol, field, listener, isComponent, false);
        return Integer.MIN_VALUE;
    }

    public final double getDoubleField(String symbol, ActiveField field, ActiveRecordListener listener, boolean doKick, boolean isComponent) {
        AnalyticsRecord record = getOrCreateRecord(symbol, field, listener, isComponent, false);
        return record.readDoubleField(field);
    }

    public final Object getField(String symbol, ActiveField field, ActiveRecordListener listener, boolean doKick, boolean isComponent) {
        AnalyticsRecord record = getOrCreateRecord(symbol, field, listener, isComponent, false);
        return record.readField(field);
    }

    public final boolean hasField(String symbol, ActiveField field, ActiveRecordListener listener, boolean isComponent) {
        AnalyticsRecord record = getOrCreateRecord(symbol, field, listener, isComponent, false);
        return record.hasValue(field);
    }

    public final void unsubscribeField(String symbol, ActiveField field) {
        // do nothing
    }

    public final void subscribeListener(String symbol, ActiveRecordListener listener, boolean isComponent) {
        // removes and disposes every record kept for the symbol
        Map subMap = isComponent ? secondaryRecordsByKey : recordsByKey;

        // Iterates a copy of the keys because removeRecord deletes entries from the map being
        // scanned.
        Set keys = new HashSet(subMap.keySet());
        for (Iterator i = keys.iterator(); i.hasNext();) {
            String modelSymbol = (String) i.next();
            // The trailing "|" keeps the match exact: symbol "AB" matches "AB|..." but not
            // "ABC|...".
            if (!CommonUtils.isEmpty(modelSymbol) && modelSymbol.startsWith(symbol + "|")) {
                this.removeRecord((AnalyticsRecord) subMap.get(modelSymbol), modelSymbol, isComponent);
            }
        }
    }

    /**
     * The provider stops listening before the record is disposed; the map entry is removed even
     * when rec is null.
     */
    private void removeRecord(AnalyticsRecord rec, String modelKey, boolean isComponent) {
        if (rec != null) {
            rec.removeListener(this);
            rec.dispose();
        }
        if (isComponent) {
            secondaryRecordsByKey.remove(modelKey);
        } else {
            recordsByKey.remove(modelKey);
        }
    }

    /**
     * Unregisters from every tracked model but leaves the models set unchanged, so later lookups
     * for those models will not register again.
     */
    public final void detachFromModels() {
        for (Iterator i = models.iterator(); i.hasNext();) {
            BlackScholesModel m = (BlackScholesModel) i.next();
            m.removeListener(this);
        }
    }

    // ----------------------------------------------------------------------
    // Black Scholes Listener Interface
    // ---------------------------------------------------------------------

    public final void onModelDisposed(BlackScholesModel model) {
        // Removing the model from the set lets a later lookup with the same model register the
        // listener anew.
        if (model != null) {
            model.removeListener(this);
            models.remove(model);
        }
    }

    /**
     * Checks the component map first and evicts there only when the cached record is the same
     * object as rec; otherwise falls back to the primary map under the same key.
     */
    public final void onRecordChanged(String modelSymbol, AnalyticsRecord rec) {
        AnalyticsRecord r = (AnalyticsRecord) secondaryRecordsByKey.get(modelSymbol);
        if (r != null && r == rec) {
            removeRecord(rec, modelSymbol, true);
        } else {
            r = (AnalyticsRecord) recordsByKey.get(modelSymbol);
            if (r != null) {
                removeRecord(rec, modelSymbol, false);
            }
        }
    }
}
