/*
 * Supplies server-calculated field values for market symbols to active records, caching them per
 * symbol and refreshing them from a background thread. Readers call the get methods, which record
 * the symbol and field as accessed, queue unseen ones in newSymbols and newFields, register the
 * listener and return the cached string parsed to the wanted type. The CCSRunner loop, started by
 * the constructor, first fetches newly requested fields and symbols, then each cycle refreshes
 * fields whose period is due, posting CCSNotifier events to the symbol's listeners. Fields and
 * symbols not accessed within their timeouts are dropped, and both the readers and the runner hold
 * lock while they touch the shared maps.
 */
package com.lanvofen.livecharts;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.AdditionalRecordFieldValuesProvider;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.common.CommonUtils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The CCS provider which polls the HTTP calculator service of the web server to provide the user with calculated
 * values.
 */
public class CCSProvider implements AdditionalRecordFieldValuesProvider {
    static final Logger log = Logger.getLogger(CCSProvider.class);

    // base lifetime of a field in milliseconds after its last access.
    long baseTimeout;
    // lifetime of a symbol in milliseconds after its last access.
    long symbolTimeout;
    // how often to request the calculator cycle.
    long cycleMillis;
    /**
     * The constructor narrows these to the smallest and largest CCSField period; maxFieldPeriod
     * starts at 0, so with no CCSField it stays 0 and symbolTimeout equals baseTimeout.
     */
    private int minFieldPeriod = 60;
    private int maxFieldPeriod = 0;
    // how many cycles between symbol cleanups.
    int cleanupInterval = 20;
    /**
     * Count of refresh cycles run so far. It advances only in loop passes that sent no addition
     * request, and refresh schedules and the cleanup schedule are compared against it.
     */
    int cycle;
    /**
     * Cycle at or after which the next symbol cleanup runs; it starts at cleanupInterval.
     */
    int nextCleanupCycle;

    private ActiveField[] providedFields;
    /**
     * Maps an Integer ordinal to its field, so that the ordinals in a server reply can be turned
     * back into fields.
     */
    Map fieldsByOrdinal;
    /**
     * Symbols that have had their first fetch; every refresh request includes all of them.
     */
    Set symbols;
    /**
     * Last access time in milliseconds per symbol, compared with symbolTimeout during cleanup.
     */
    Map symbolAccessTimes;
    /**
     * Per-symbol sets of listeners that are notified when values for that symbol change.
     */
    Map listenersBySymbol;
    /**
     * Symbols seen by recordAccess but not yet fetched; the runner moves them into symbols after a
     * successful step 2.
     */
    Set newSymbols;
    /**
     * Fields that have had their first fetch and take part in periodic refreshes.
     */
    Set activeFields;
    /**
     * Last access time in milliseconds per field; a field is killed once this is older than
     * baseTimeout plus its period times cycleMillis.
     */
    Map fieldAccessTimes;
    /**
     * Fields seen by recordAccess but not yet fetched; the runner moves them into activeFields
     * after a successful step 1.
     */
    Set newFields;
    // the cycle on which each field is refreshed next.
    Map fieldRefreshCycles;
    /**
     * Per field, the key string the server returned on its last refresh, sent back as the delta on
     * the next one; it starts as the empty string when the field becomes active.
     */
    Map fieldDeltas;
    /**
     * Per symbol, a map from field to its last value as a string; DateTime values are kept as
     * millisecond strings.
     */
    Map fieldValues;
    /**
     * Per symbol, a map from field to Boolean: true once recordAccess queues the pair, false after
     * a fetch covering it. hasField reads these flags.
     */
    Map fieldFlagsBySymbol;

    /**
     * Guards the collections above. Readers and the runner hold it around each read or merge, but
     * the runner never holds it across a network call.
     */
    final Object lock = new Object();
    /**
     * Separate monitor for the timed wait between loop passes, so a sleeping runner does not block
     * readers on lock.
     */
    final Object sleepLock = new Object();

    LiveChartState chartState;
    private CCSRunner runner;

    /**
     * Indexes the fields by ordinal and derives the period range and the symbol timeout. It then
     * creates the empty collections and only after that starts the runner thread, because the
     * runner reads these collections on its first pass.
     */
    public CCSProvider(LiveChartState chartState, ActiveField[] providedFields, long cycleMillis, long baseTimeout,
        int cleanupInterval) {
        super();
        this.cycleMillis = cycleMillis;
        this.baseTimeout = baseTimeout;
        this.cleanupInterval = cleanupInterval;
        this.chartState = chartState;
        this.providedFields = providedFields;

        this.fieldsByOrdinal = new HashMap();
        for (ActiveField field : this.providedFields) {
            fieldsByOrdinal.put(field.getOrdinal(), field);
        }

        // Only CCSField instances carry a period; other fields leave the range unchanged.
        for (ActiveField field : this.providedFields) {
            if (field instanceof CCSField) {
                CCSField ccsField = (CCSField) field;
                if (ccsField.period < this.minFieldPeriod) {
                    this.minFieldPeriod = ccsField.period;
                }
                if (ccsField.period > this.maxFieldPeriod) {
                    this.maxFieldPeriod = ccsField.period;
                }
            }
        }

        // A symbol outlives its longest-lived field. With baseTimeout 60000, a largest period of
        // 10 and cycleMillis 1000, this gives 60000 + 10 * 1000 = 70000 ms. It must follow the
        // period loop, which sets maxFieldPeriod.
        this.symbolTimeout = this.baseTimeout + maxFieldPeriod * cycleMillis;
        this.symbols = new HashSet();
        this.listenersBySymbol = new HashMap();
        this.symbolAccessTimes = new HashMap();
        this.activeFields = new HashSet();
        this.fieldAccessTimes = new HashMap();
        this.fieldRefreshCycles = new HashMap();
        this.fieldDeltas = new HashMap();
        this.fieldValues = new HashMap();
        this.fieldFlagsBySymbol = new HashMap();
        this.newSymbols = new HashSet();
        this.newFields = new HashSet();
        cycle = 0;
        // The first symbol cleanup happens once cycle reaches cleanupInterval.
        nextCleanupCycle = this.cleanupInterval;
        this.runner = new CCSRunner(this);
        new Thread(runner).start();
    }

    /**
     * Only sets the flag. The runner finishes its current pass, including a wait of up to
     * cycleMillis, before its loop test sees the flag.
     */
    public final void stop() {
        runner.stopRequested = true;
    }

    /**
     * Returns the live listener set for a symbol, creating and storing an empty one on first use.
     * Callers that iterate it copy it under lock, as CCSNotifier does.
     */
    final Set listenersFor(String symbol) {
        Set set;
        synchronized (lock) {
            set = (Set) listenersBySymbol.get(symbol);
            if (set == null) {
                set = new HashSet();
                listenersBySymbol.put(symbol, set);
            }
        }
        return set;
    }

    /**
     * Lazily creates the per-symbol flag map. It does not take lock itself, and every caller here
     * already holds it. A lookup for an unseen symbol leaves an empty map behind.
     */
    final Map fieldFlagsFor(String symbol) {
        Map map = (Map) fieldFlagsBySymbol.get(symbol);
        if (map == null) {
            map = new HashMap();
            fieldFlagsBySymbol.put(symbol, map);
        }
        return map;
    }

    public ActiveField[] getAllProvidedFields() {
        return providedFields;
    }

    /**
     * Every timestamp in this class comes from here, as wall-clock milliseconds.
     */
    final long getCurrentAccessedTime() {
        return System.currentTimeMillis();
    }

    /**
     * With invalidate, stamps the symbol and the field with the current time. A symbol in neither
     * newSymbols nor symbols is queued in newSymbols, and a field in neither newFields nor
     * activeFields is queued in newFields. In either case the pair's flag is set to true, so
     * hasField reports the pair as not delivered until markPending clears it. An active field on
     * an active symbol gets no new flag.
     */
    private void recordAccess(String symbol, ActiveField field, boolean invalidate) {
        if (invalidate) {
            long now = getCurrentAccessedTime();
            symbolAccessTimes.put(symbol, now);
            fieldAccessTimes.put(field, now);
        }
        if (!newSymbols.contains(symbol) && !symbols.contains(symbol)) {
            newSymbols.add(symbol);
            Map fieldFlags = fieldFlagsFor(symbol);
            fieldFlags.put(field, true);
        }
        if (!newFields.contains(field) && !activeFields.contains(field)) {
            newFields.add(field);
            Map fieldFlags = fieldFlagsFor(symbol);
            fieldFlags.put(field, true);
        }
    }

    /**
     * The set ignores duplicates, so a listener is stored at most once per symbol.
     */
    private void addListener(String symbol, ActiveRecordListener listener) {
        Set listeners = listenersFor(symbol);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Returns the value of this field for the given symbol, or <code>Integer.MIN_VALUE</code> if there is no value.
     * 
     * @param symbol the market symbol.
     * @param field the required field.
     * 
     * @return the field value, or <code>Integer.MIN_VALUE</code> if there is no value.
     */
    public final int getIntField(String symbol, ActiveField field, ActiveRecordListener listener,
        boolean isListenerIncluded, boolean existenceChecked) {
        synchronized (lock) {
            // Symbols longer than 31 characters get no value and nothing is recorded for them, so
            // they never reach a server request.
            if (symbol.length() > 31) {
                return Integer.MIN_VALUE;
            }
            // if the field requires category and it is not accepted - return no value.
            int category = ((ActiveRecord) listener).readIntField(StandardActiveFields.category);
            // The listener must be an ActiveRecord and the field a CCSField, or the casts throw
            // ClassCastException. A category of Integer.MIN_VALUE is always accepted.
            boolean supported = ((CCSField) field).accepts(category);
            if (!supported) {
                return Integer.MIN_VALUE;
            }
            // record subscriptions, update field access timestamps, to prolong
            // the lifetime of this field.

            recordAccess(symbol, field, true);
            // register the listener for change notifications.
            addListener(symbol, listener);

            // The cached string is parsed on every read. A missing symbol map, a missing value or
            // text that is not an integer all give Integer.MIN_VALUE; for example, a stored "12.5"
            // fails Integer.parseInt.
            Map fieldmap = (Map) fieldValues.get(symbol);
            if (fieldmap != null) {
                String value = (String) fieldmap.get(field);
                if (value != null) {
                    try {
                        return Integer.parseInt(value);
                    } catch (Exception e) {
                        return Integer.MIN_VALUE;
                    }
                }
                else {
                    return Integer.MIN_VALUE;
                }
            }
            else {
                return Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Returns the value of this field for the given symbol, or <code>Double.NaN</code> if there is no value.
     * 
     * @param symbol the market symbol.
     * @param field the required field.
     * 
     * @return the field value, or <code>Double.NaN</code> if there is no value.
     */
    public final double getDoubleField(String symbol, ActiveField field, ActiveRecordListener listener,
        boolean isListenerIncluded, boolean existenceChecked) {
        synchronized (lock) {
            // Uses the same length limit as getIntField, answered with Double.NaN.
            if (symbol.length() > 31) {
                return Double.NaN;
            }

            // if the field requires category and it is not accepted - return no value.
            int category = ((ActiveRecord) listener).readIntField(StandardActiveFields.category);
            boolean supported = ((CCSField) field).accepts(category);
            if (!supported) {
                return Double.NaN;
            }
            // record subscriptions, update field access timestamps, to prolong
            // the lifetime of this field.
            recordAccess(symbol, field, true);
            // register the listener for change notifications.
            addListener(symbol, listener);

            // A stored "12.5" returns 12.5, while "abc" or a missing value returns NaN.
            Map fieldmap = (Map) fieldValues.get(symbol);
            if (fieldmap != null) {
                String value = (String) fieldmap.get(field);
                if (value != null) {
                    try {
                        return Double.parseDouble(value);
                    } catch (Exception e) {
                        return Double.NaN;
                    }
                }
                else {
                    return Double.NaN;
                }
            }
            else {
                return Double.NaN;
            }
        }
    }

    /**
     * Returns the value of this field for the given symbol, or null if there is no value.
     * 
     * @param symbol the market symbol.
     * @param field the required field.
     * 
     * @return the field value of the field's type, or <code>null</code> if there is no value.
     */
    public final Object getField(String symbol, ActiveField field, ActiveRecordListener listener,
        boolean updateLastSubscriptions, boolean existenceChecked) {
        synchronized (lock) {
            if (symbol.length() > 31) {
                return null;
            }
            // if the field requires category and it is not accepted - return null.
            int category = ((ActiveRecord) listener).readIntField(StandardActiveFields.category);
            // Unlike the int and double readers, timestamps are refreshed only when
            // updateLastSubscriptions is true. The pair is still queued and the listener still
            // registered either way.
            boolean supported = ((CCSField) field).accepts(category);
            if (!supported) {
                return null;
            }

            // record subscriptions, update field access timestamps, to prolong
            // the lifetime of this field.
            recordAccess(symbol, field, updateLastSubscriptions);
            // register the listener for change notifications.
            addListener(symbol, listener);

            Map fieldmap = (Map) fieldValues.get(symbol);
            if (fieldmap != null) {
                try {
                    Class type = field.getType();
                    // applyUpdates and applyRefresh store DateTime values as millisecond strings,
                    // so they are rebuilt here with Long.parseLong.
                    if (type == DateTime.class) {
                        String stringValue = (String) fieldmap.get(field);
                        if (stringValue != null) {
                            return new DateTime(Long.parseLong(stringValue));
                        }
                        else {
                            return null;
                        }
                    }
                    else if (type == String.class) {
                        // Strings are returned exactly as cached, or null.
                        return fieldmap.get(field);
                    }
                    else if (type == Integer.class) {
                        String value = (String) fieldmap.get(field);
                        if (value != null) {
                            return new Integer(value);
                        }
                        else {
                            return null;
                        }
                    }
                    else if (type == Double.class) {
                        String value = (String) fieldmap.get(field);
                        if (value != null) {
                            return new Double(value);
                        }
                        else {
                            return null;
                        }
                    }
                } catch (Exception e) {
                    // Any parse failure, such as a non-numeric Integer value, gives null instead
                    // of an exception.
                    return null;
                }
            }
            else {
                return null;
            }
            // Reached for field types other than the four handled above; such fields always read
            // as null.
            return null;
        }
    }

    /**
     * Returns true if the field has a flag for this symbol and that flag is no longer set, i.e. the field has already
     * been requested for this symbol.
     * 
     * @param symbol the market symbol for which the field should be checked.
     * @param field the field to be checked.
     * 
     * @return true if the field has been requested for this symbol, false otherwise.
     */
    public final boolean hasField(String symbol, ActiveField field, ActiveRecordListener listener,
        boolean isListenerIncluded) {
        synchronized (lock) {
            // Asking about an unseen symbol stores an empty flag map and returns false. A flag
            // that is still true (queued but not yet fetched) also returns false.
            Map fieldFlags = fieldFlagsFor(symbol);
            boolean infoAvailable = fieldFlags.containsKey(field) && (Boolean) fieldFlags.get(field) == false;
            return infoAvailable;
        }
    }

    /**
     * Updates the access timestamps of the symbol and the field, prolonging their lifetime.
     * 
     * @param symbol the market symbol.
     * @param field the accessed field.
     */
    public final void unsubscribeField(String symbol, ActiveField field) {
        synchronized (lock) {
            // Only refreshes the timestamps. It removes no field, symbol or listener, so expiry is
            // left to the runner's timeout checks.
            long now = getCurrentAccessedTime();
            symbolAccessTimes.put(symbol, now);
            fieldAccessTimes.put(field, now);
        }
    }

    // removes the listener from the listeners of the symbol.
    public final void subscribeListener(String symbol, ActiveRecordListener listener, boolean checkExistence) {
        synchronized (lock) {
            // The set is created if absent and the listener is then taken out. Once a symbol has
            // no listeners, the next cleanup pass kills it.
            Set listeners = listenersFor(symbol);
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Background loop that does all network calls. Each pass snapshots state under lock, fetches
     * outside it, then merges the results under lock, so readers wait only while results are
     * merged.
     */
    static final class CCSRunner implements Runnable {
        final CCSProvider provider;
        /**
         * Read by the loop test; set by stop() or when the wait is interrupted.
         */
        boolean stopRequested;

        /**
         * Event-queue task that tells every listener of one symbol which fields changed.
         */
        final class CCSNotifier implements Runnable {
            private String symbol;
            private Collection fields;
            private CCSRunner runner;

            CCSNotifier(String symbol, Collection fields) {
                super();
                this.runner = CCSRunner.this;
                this.symbol = symbol;
                // copy the fields, so that the notification does not depend on the caller's collection.
                this.fields = new HashSet(fields);
                // reservedAp is always reported along with the changed fields.
                this.fields.add(StandardActiveFields.reservedAp);
            }

            public final void run() {
                Set listeners;
                synchronized (runner.provider.lock) {
                    // Copies the listener set under lock and calls the listeners without lock
                    // held, so the set may change meanwhile without disturbing this loop.
                    listeners = new HashSet(runner.provider.listenersFor(symbol));
                }
                for (Iterator i = listeners.iterator(); i.hasNext();) {
                    ActiveRecordListener listener = (ActiveRecordListener) i.next();
                    // The first argument is always null, and every listener receives the same
                    // fields.
                    listener.onFieldsChanged(null, (ActiveField[]) fields.toArray(new ActiveField[fields.size()]));
                }
            }
        }

        CCSRunner(CCSProvider provider) {
            this.provider = provider;
            stopRequested = false;
        }

        public final void run() {
            log.info("CCSProvider.CCSRunner is started.");

            // Each pass runs step 1 (new fields for known symbols) and step 2 (new symbols for all
            // active fields), then waits. Only if neither step sent a request does it run step 3
            // (the periodic refresh) and the expiry checks.
            while (!stopRequested) {
                try {
                    boolean requestSent = false;
                    Set newFieldsCopy;
                    Set addedSymbols;

                    synchronized (provider.lock) {
                        // Step 1: if there are any new fields added, send the request immediately for them.
                        addedSymbols = new HashSet(provider.symbols);
                        // Snapshots let the step 1 network call run without lock; fields queued
                        // after this point wait for the next pass.
                        newFieldsCopy = new HashSet(provider.newFields);
                    }
                    Results results = null;
                    // New fields are requested only for symbols that are already active; brand-new
                    // symbols get them in step 2, which requests every active field.
                    if (!newFieldsCopy.isEmpty() && !addedSymbols.isEmpty()) {
                        requestSent = true;
                        log.info("CCS field additions; Cycle: " + provider.cycle + "; Fields: " + newFieldsCopy
                                + "; Symbols: " + addedSymbols);
                        results = fetchResults(addedSymbols, newFieldsCopy, "");
                    }
                    else {
                        // When nothing is requested, the no-argument Results still lets the
                        // bookkeeping below run; for example, new fields with no active symbols
                        // are still moved into activeFields.
                        results = new Results();
                    }

                    synchronized (provider.lock) {

                        // A null result means fetchResults failed. Nothing is moved then, so the
                        // same fields stay in newFields and are requested again on the next pass.
                        if (results != null) {
                            applyUpdates(results, newFieldsCopy);
                            markPending(newFieldsCopy, addedSymbols);
                            provider.activeFields.addAll(newFieldsCopy);
                            for (Iterator i = newFieldsCopy.iterator(); i.hasNext();) {
                                ActiveField field = (ActiveField) i.next();
                                provider.newFields.remove(field);
                                CCSField ccsField = (CCSField) field;
                                // Schedules the first refresh on the next multiple of the period
                                // strictly after the current cycle. Period 5 at cycle 7 gives 5 *
                                // (1 + 7 / 5) = 10, and at cycle 10 it gives 15.
                                provider.fieldRefreshCycles.put(field, ccsField.period
                                        * (1 + provider.cycle / ccsField.period));
                                // applyRefresh replaces this empty delta with the server's key
                                // after each refresh.
                                provider.fieldDeltas.put(field, "");
                                // Stamping the time here starts the field's lifetime at
                                // activation, even if the reader's stamp is older.
                                provider.fieldAccessTimes.put(field, provider.getCurrentAccessedTime());
                            }
                        }
                    }

                    // Step 2: if there are any new symbols added, send request immediately for them,
                    // and all currently active subscribed fields.
                    Set newSymbolsCopy;
                    Set currentActiveFields;
                    synchronized (provider.lock) {
                        // The activeFields snapshot is taken after step 1 has added to it, so
                        // fields activated in step 1 are included for new symbols.
                        newSymbolsCopy = new HashSet(provider.newSymbols);
                        currentActiveFields = new HashSet(provider.activeFields);
                    }
                    if (!newSymbolsCopy.isEmpty() && !currentActiveFields.isEmpty()) {
                        requestSent = true;
                        log.info("CCS symbol additions; Cycle: " + provider.cycle + "; Fields: "
                                + currentActiveFields + "; Symbols: " + newSymbolsCopy);
                        results = fetchResults(newSymbolsCopy, currentActiveFields, "");
                    }
                    else {
                        results = new Results();
                    }
                    synchronized (provider.lock) {
                        if (results != null) {
                            applyUpdates(results, currentActiveFields);
                            markPending(currentActiveFields, newSymbolsCopy);
                            // Symbols join symbols only after a successful fetch, and markPending
                            // has just set their flags to false so that hasField reports them.
                            provider.symbols.addAll(newSymbolsCopy);
                            for (Iterator i = newSymbolsCopy.iterator(); i.hasNext();) {
                                String symbol = (String) i.next();
                                provider.newSymbols.remove(symbol);
                            }
                        }
                    }
                    // Sleep cycleMillis between request cycles.
                    synchronized (provider.sleepLock) {
                        try {
                            // Because the wait is on sleepLock and not lock, readers keep working
                            // during the pause.
                            provider.sleepLock.wait(provider.cycleMillis);
                        } catch (InterruptedException e) {
                            log.info("CCSProvider.CCSRunner is interrupted. Stoping...");
                            // Setting the flag and continuing ends the loop at its next test.
                            stopRequested = true;
                            continue;
                        }
                    }

                    // Skip the refresh cycle if an addition request was sent in this iteration.
                    if (requestSent) {
                        // Skipping also leaves cycle unchanged, so passes with additions delay
                        // refreshes by one wait and are not counted as cycles.
                        continue;
                    }

                    // Only this thread changes cycle, and it does so outside lock.
                    provider.cycle++;

                    // step 3: send cycle request for symbols/fields that require update as a result
                    // of this particular cycle.
                    Set fieldsToUpdateCopy;
                    Set symbolsToUpdateCopy;
                    String deltaToSend;
                    List fieldsToKill = null;
                    synchronized (provider.lock) {
                        fieldsToUpdateCopy = new HashSet();
                        // Every active symbol is included in a refresh; the due fields decide
                        // whether a request is sent at all.
                        symbolsToUpdateCopy = new HashSet(provider.symbols);
                        deltaToSend = "";
                        int deltaCycle = 0;
                        fieldsToKill = new ArrayList();
                        // Collect all fields whose refresh cycle the given cycle is.
                        long nowMillis = provider.getCurrentAccessedTime();
                        for (Iterator i = provider.activeFields.iterator(); i.hasNext();) {
                            ActiveField field = (ActiveField) i.next();
                            CCSField ccsField = (CCSField) field;
                            if (provider.fieldAccessTimes.containsKey(field)
                                    && nowMillis - (Long) provider.fieldAccessTimes.get(field) <= provider.baseTimeout
                                            + ccsField.period * provider.cycleMillis) {
                                // field is alive.

                                int refreshCycle = ((Integer) provider.fieldRefreshCycles.get(field)).intValue();
                                // Only due fields that share one period and a compatible delta go
                                // into one request. The first due field fixes deltaCycle and
                                // deltaToSend. Later due fields with that period join when both
                                // deltas are empty, or when both are non-empty, in which case the
                                // lexicographically smaller delta is kept. Any other due field
                                // keeps its old refresh cycle and is sent on a later cycle.
                                if (refreshCycle <= provider.cycle) {
                                    if (deltaCycle == 0) {
                                        deltaCycle = ccsField.period;
                                        deltaToSend = (String) provider.fieldDeltas.get(field);
                                        fieldsToUpdateCopy.add(field);
                                    }
                                    else if (ccsField.period == deltaCycle) {
                                        String curDelta = (String) provider.fieldDeltas.get(field);
                                        if (("".equals(deltaToSend)) && ("".equals(curDelta))) {
                                            fieldsToUpdateCopy.add(field);
                                        }
                                        else if (!CommonUtils.isEmpty((Object) deltaToSend)
                                                && !CommonUtils.isEmpty((Object) curDelta)) {
                                            // For example, deltas "b" and "a" give "a", since
                                            // compareTo orders strings character by character.
                                            String minDelta = deltaToSend;
                                            if (deltaToSend.compareTo(curDelta) > 0) {
                                                minDelta = curDelta;
                                            }
                                            deltaToSend = minDelta;
                                            fieldsToUpdateCopy.add(field);
                                        }
                                    }
                                }
                            }
                            else {
                                // Fields without an access time, or past their lifetime, are
                                // collected here and removed after the refresh.
                                fieldsToKill.add(field);
                            }
                        }
                    }

                    Results refreshResults;
                    // No request is sent when nothing is due or there are no active symbols; the
                    // no-argument Results then goes to applyRefresh.
                    if (!fieldsToUpdateCopy.isEmpty() && !symbolsToUpdateCopy.isEmpty()) {
                        log.debug("CCS refresh; Cycle: " + provider.cycle + "; Fields: " + fieldsToUpdateCopy
                                + "; Symbols: " + symbolsToUpdateCopy + "; Delta: " + deltaToSend);
                        refreshResults = fetchResults(symbolsToUpdateCopy, fieldsToUpdateCopy, deltaToSend);
                    }
                    else {
                        refreshResults = new Results();
                    }

                    synchronized (provider.lock) {
                        // After a failed refresh, the due fields keep their refresh cycle and
                        // delta, so they are tried again on the next cycle.
                        if (refreshResults != null) {
                            applyRefresh(refreshResults, fieldsToUpdateCopy, symbolsToUpdateCopy);
                            markPending(fieldsToUpdateCopy, symbolsToUpdateCopy);
                        }
                        List symbolsToKill = new ArrayList();
                        long nowMillis = provider.getCurrentAccessedTime();
                        // Removing a field clears its cycle, delta and time, and, for every active
                        // symbol, its cached value and flag. A later read queues it again as a new
                        // field, because it is then in neither newFields nor activeFields.
                        for (Iterator i = fieldsToKill.iterator(); i.hasNext();) {
                            ActiveField field = (ActiveField) i.next();
                            log.info("Killing field: " + field + "; Cycle: " + provider.cycle);
                            provider.activeFields.remove(field);
                            provider.fieldAccessTimes.remove(field);
                            provider.fieldRefreshCycles.remove(field);
                            provider.fieldDeltas.remove(field);
                            // clean up field values.
                            for (Iterator k = provider.symbols.iterator(); k.hasNext();) {
                                String symbol = (String) k.next();
                                Map fieldMap = null;
                                // This loop also creates an empty value map for any active symbol
                                // that had none.
                                if ((fieldMap = (Map) provider.fieldValues.get(symbol)) == null) {
                                    fieldMap = new HashMap();
                                    provider.fieldValues.put(symbol, fieldMap);
                                }
                                fieldMap.remove(field);
                                Map fieldFlags = provider.fieldFlagsFor(symbol);
                                fieldFlags.remove(field);
                            }
                        }

                        // now clean up the symbols.
                        if (provider.cycle >= provider.nextCleanupCycle) {
                            log.debug("Checking for symbol deletions; Cycle: " + provider.cycle);
                            // Schedules the next cleanup cleanupInterval cycles ahead; with an
                            // interval of 20, checks run at cycles 20, 40, 60 and so on.
                            provider.nextCleanupCycle = provider.cycle + provider.cleanupInterval;
                            for (Iterator j = provider.symbols.iterator(); j.hasNext();) {
                                String symbol = (String) j.next();
                                // A symbol is killed when it has no access time, was last accessed
                                // more than symbolTimeout ago, or has no listeners. Symbols still
                                // in newSymbols are not checked.
                                if (!provider.symbolAccessTimes.containsKey(symbol)
                                        || (nowMillis - (Long) provider.symbolAccessTimes.get(symbol) > provider.symbolTimeout)
                                        || provider.listenersFor(symbol).size() == 0) {
                                    symbolsToKill.add(symbol);
                                }
                            }

                            // Removal happens in a second loop, so symbols is not modified while
                            // the loop above iterates it.
                            for (Iterator j = symbolsToKill.iterator(); j.hasNext();) {
                                String symbol = (String) j.next();
                                log.debug("Killing symbol: " + symbol + "; Cycle: " + provider.cycle);
                                provider.symbols.remove(symbol);
                                provider.symbolAccessTimes.remove(symbol);
                                provider.listenersBySymbol.remove(symbol);
                                provider.fieldValues.remove(symbol);
                                provider.fieldFlagsBySymbol.remove(symbol);
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception ends only the current pass. If it was thrown before the wait,
                    // the next pass starts without pausing.
                    log.error("", e);
                }
            }
            log.info("CCSProvider.CCSRunner is stoped.");
        }

        /**
         * Sets the flag of every listed field to false for every listed symbol, the state hasField
         * reads as delivered. This happens whether or not the server returned a value for that
         * pair.
         */
        private void markPending(Collection updatedFields, Collection symbolCopy) {
            for (Iterator j = symbolCopy.iterator(); j.hasNext();) {
                String symbol = (String) j.next();
                Map fieldFlags = provider.fieldFlagsFor(symbol);
                for (Iterator k = updatedFields.iterator(); k.hasNext();) {
                    ActiveField field = (ActiveField) k.next();
                    fieldFlags.put(field, false);
                }
            }
        }

        /**
         * Merges an addition reply. String values are cached per symbol, fields listed in
         * numericValues for a symbol lose their cached value, and every symbol in results.allKeys
         * is sent a notification naming all requested fields.
         */
        private void applyUpdates(Results results, Collection fieldsToApply) {
            for (Iterator i = results.stringValues.keySet().iterator(); i.hasNext();) {
                String symbol = (String) i.next();
                Map updatedFields = (Map) results.stringValues.get(symbol);
                for (Iterator j = updatedFields.keySet().iterator(); j.hasNext();) {
                    ActiveField field = (ActiveField) j.next();
                    String value = (String) updatedFields.get(field);
                    if (field.getType() == DateTime.class) {
                        // DateTime values arrive as text and are stored as millisecond strings. If
                        // the conversion yields null, the old cached value is kept.
                        value = CommonUtils.parseToMillisString(value);
                    }

                    if (value != null) {
                        Map fieldMap = null;
                        if ((fieldMap = (Map) provider.fieldValues.get(symbol)) == null) {
                            fieldMap = new HashMap();
                            provider.fieldValues.put(symbol, fieldMap);
                        }
                        fieldMap.put(field, value);
                    }
                }
            }
            for (Iterator i = results.numericValues.keySet().iterator(); i.hasNext();) {
                String symbol = (String) i.next();
                List numericFields = (List) results.numericValues.get(symbol);
                Map fieldMap = null;
                if ((fieldMap = (Map) provider.fieldValues.get(symbol)) == null) {
                    fieldMap = new HashMap();
                    provider.fieldValues.put(symbol, fieldMap);
                }
                for (Iterator j = numericFields.iterator(); j.hasNext();) {
                    ActiveField field = (ActiveField) j.next();
                    // After removal, reads of these fields return no value until a new string
                    // arrives.
                    if (fieldMap.containsKey(field)) {
                        fieldMap.remove(field);
                    }
                }

            }

            // Notifications are posted to the event queue and run later in CCSNotifier, which
            // takes lock itself only to copy the listeners.
            for (Iterator i = results.allKeys.iterator(); i.hasNext();) {
                String symbol = (String) i.next();
                // if the updates contain nulls or removed fields - the listeners will have
                // to read those as null.
                EventPoster.postToEventQueue(new CCSNotifier(symbol, fieldsToApply));
            }
        }

        /**
         * Merges a refresh reply the same way as applyUpdates, but notifies every requested symbol
         * instead of results.allKeys. It then advances each refreshed field's delta and refresh
         * cycle.
         */
        private void applyRefresh(Results results, Collection fieldsToApply, Collection symbolCopy) {
            for (Iterator i = results.stringValues.keySet().iterator(); i.hasNext();) {
                String symbol = (String) i.next();
                Map fieldMap = null;
                if ((fieldMap = (Map) provider.fieldValues.get(symbol)) == null) {
                    fieldMap = new HashMap();
                    provider.fieldValues.put(symbol, fieldMap);
                }
                Map updatedFields = (Map) results.stringValues.get(symbol);
                for (Iterator j = updatedFields.keySet().iterator(); j.hasNext();) {
                    ActiveField field = (ActiveField) j.next();
                    String value = (String) updatedFields.get(field);
                    if (field.getType() == DateTime.class) {
                        value = CommonUtils.parseToMillisString(value);
                    }
                    if (value != null) {
                        fieldMap.put(field, value);
                    }
                }
            }
            for (Iterator i = results.numericValues.keySet().iterator(); i.hasNext();) {
                String symbol = (String) i.next();
                List numericFields = (List) results.numericValues.get(symbol);
                Map fieldMap = null;
                if ((fieldMap = (Map) provider.fieldValues.get(symbol)) == null) {
                    fieldMap = new HashMap();
                    provider.fieldValues.put(symbol, fieldMap);
                }
                for (Iterator j = numericFields.iterator(); j.hasNext();) {
                    ActiveField field = (ActiveField) j.next();
                    if (fieldMap.containsKey(field)) {
                        fieldMap.remove(field);
                    }
                }

            }

            // Every symbol that was asked about is notified, even if the reply held nothing for
            // it.
            for (Iterator i = symbolCopy.iterator(); i.hasNext();) {
                EventPoster.postToEventQueue(new CCSNotifier((String) i.next(), fieldsToApply));
            }

            // update the delta given to the server and the next refresh cycle of each field
            for (Iterator i = fieldsToApply.iterator(); i.hasNext();) {
                ActiveField field = (ActiveField) i.next();
                CCSField ccsField = (CCSField) field;
                // All refreshed fields get the same key as their next delta. The cycle advances
                // from the scheduled value, not the current one: a field due at 10 but refreshed
                // at 12 with period 5 is due again at 15.
                provider.fieldDeltas.put(field, results.key);
                provider.fieldRefreshCycles.put(field, ((Integer) provider.fieldRefreshCycles.get(field)).intValue()
                        + ccsField.period);
            }
        }

        /**
         * Makes one blocking POST to the ccs path of the configured web server and turns the reply
         * into a Results keyed by fields. Any failure is logged and yields null, which the callers
         * treat as nothing applied.
         */
        private Results fetchResults(Collection symbolCopy, Collection fields, String delta) {
            String username = provider.chartState.getParameter("PARAM_USERNAME");
            String password = provider.chartState.getParameter("PARAM_PASSWORD");
            String cobrandId = provider.chartState.getParameter("PARAM_COBRAND_ID");
            String webServer = provider.chartState.getParameter("PARAM_WEB_SERVER");
            StringBuffer sb = new StringBuffer();
            for (Iterator i = symbolCopy.iterator(); i.hasNext();) {
                sb.append((String) i.next());
                if (i.hasNext()) {
                    sb.append(",");
                }
            }
            String symbolsStr = sb.toString();
            StringBuffer sb1 = new StringBuffer();
            for (Iterator i = fields.iterator(); i.hasNext();) {
                sb1.append(((ActiveField) i.next()).getOrdinal());
                if (i.hasNext()) {
                    sb1.append(",");
                }
            }
            String fieldsStr = sb1.toString();

            // A server value without a trailing slash gets one before "ccs" is appended.
            if (!webServer.endsWith("/")) {
                webServer = webServer + "/";
            }
            try {
                URL url = new URL(webServer + "ccs");
                HttpURLConnection uc = (HttpURLConnection) url.openConnection();
                uc.setDoInput(true);
                uc.setDoOutput(true);
                uc.setUseCaches(false);
                uc.setRequestMethod("POST");
                uc.setRequestProperty("Connection", "Keep-Alive");
                // The body has six lines in a fixed order: user name, password, cobrand id,
                // comma-joined symbols, comma-joined field ordinals and the delta. For example,
                // two symbols with ordinals 3 and 7 send the ordinals as "3,7" or "7,3", in set
                // iteration order.
                PrintWriter pw = new PrintWriter(uc.getOutputStream());
                pw.println(username);
                pw.println(password);
                pw.println(cobrandId);
                pw.println(symbolsStr);
                pw.println(fieldsStr);
                pw.println(delta);
                // Closing the writer sends the body before the reply is read.
                pw.close();
                // Deserialization is limited to String, Integer, Number and java.util maps and
                // collections. Any other class raises InvalidClassException, which the catch below
                // logs before returning null.
                ObjectInputStream in = new ObjectInputStream(uc.getInputStream()) {
                    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // the response holds only strings, integers and standard maps and collections.
                        String name = desc.getName();
                        if (name.equals("java.lang.String") || name.equals("java.lang.Integer")
                                || name.equals("java.lang.Number")) {
                            return super.resolveClass(desc);
                        }
                        if (name.startsWith("java.util.")) {
                            Class type = super.resolveClass(desc);
                            if (Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
                                return type;
                            }
                        }
                        throw new InvalidClassException(name, "Unexpected class in calculator response");
                    }
                };

                // The reply holds three objects in this order: the key string, a map from symbol
                // to a map from Integer ordinal to String value, and a map from symbol to a list
                // of Integer ordinals.
                String keyStr = (String) in.readObject();
                Map updatedStringValues = (Map) in.readObject();
                Map updatedNumericValues = (Map) in.readObject();
                Map numericValues = new HashMap();
                Map stringValues = new HashMap();

                for (Iterator i = updatedStringValues.keySet().iterator(); i.hasNext();) {
                    String symbol = (String) i.next();
                    Map fieldValues = (Map) updatedStringValues.get(symbol);
                    Map newValuesMap = new HashMap();
                    for (Iterator j = fieldValues.keySet().iterator(); j.hasNext();) {
                        int ordinal = ((Integer) j.next()).intValue();
                        // Ordinals with no provided field are skipped.
                        ActiveField field = (ActiveField) provider.fieldsByOrdinal.get(ordinal);
                        if (field != null) {
                            // get(ordinal) autoboxes the int to an Integer, which matches the
                            // reply's Integer keys.
                            newValuesMap.put(field, fieldValues.get(ordinal));
                        }
                    }
                    stringValues.put(symbol, newValuesMap);
                }

                for (Iterator i = updatedNumericValues.keySet().iterator(); i.hasNext();) {
                    String symbol = (String) i.next();
                    List fieldValues = (List) updatedNumericValues.get(symbol);
                    List newValuesList = new ArrayList();
                    for (Iterator j = fieldValues.iterator(); j.hasNext();) {
                        int ordinal = ((Integer) j.next()).intValue();
                        ActiveField field = (ActiveField) provider.fieldsByOrdinal.get(ordinal);
                        if (field != null) {
                            newValuesList.add(field);
                        }
                    }
                    numericValues.put(symbol, newValuesList);
                }

                return new Results(keyStr, stringValues, numericValues);
            } catch (Exception e) {
                log.error("", e);
            }
            return null;
        }
    }
}
