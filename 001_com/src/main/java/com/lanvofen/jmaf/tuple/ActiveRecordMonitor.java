/*
 * Tracks one real-time record slot and one snapshot record slot per symbol in a
 * RecordMonitorInternal. It keeps raw counts of the records held and separate countable counts,
 * which the getters report. Every slot change goes through setRecord, which compares countability
 * before and after so the countable totals stay in step. Public methods lock the monitor, and
 * notifyListeners copies the listeners and counts under the lock, then calls the listeners after
 * releasing it.
 */
package com.lanvofen.jmaf.tuple;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the session's quote records per symbol and of the quote limit the server
 * grants. A record counts against the limit once it is ready (snapshot records always count),
 * and every change of the counts is reported to the status listeners.
 *
 * Record events: 1 subscription sent, 2 ready, 3 error, 4 symbol limit reached, 5 disconnected.
 */
public class ActiveRecordMonitor {
    private final RecordMonitorInternal records = new RecordMonitorInternal();
    private final List listeners = new ArrayList();
    /**
     * Reported to listeners as Integer.MAX_VALUE until setQuoteLimit stores a value.
     */
    private int quoteLimit = Integer.MAX_VALUE;

    public synchronized void addRecord(RefreshableActiveRecord record, String symbol) {
        RecordMonitorInternal.Element element = records.getElement(symbol);
        if (element == null) {
            element = records.new Element(symbol);
            records.elementsBySymbol.put(symbol, element);
        }
        boolean snapshot = record.amISnapshotRecord();
        // Raw counts rise only when the slot was empty, so a second record of the same kind for a
        // symbol replaces the first without being counted twice.
        if (!element.hasRecord(snapshot)) {
            if (snapshot) {
                records.snapshotRecordCount++;
            } else {
                records.realTimeRecordCount++;
            }
        }
        // State 0 marks a record that has reported no event yet. addRecord sends no notification,
        // even though the countable counts may change here.
        setRecord(element, snapshot, record, 0);
    }

    public synchronized void removeRecord(RefreshableActiveRecord record, String symbol) {
        RecordMonitorInternal.Element element = records.getElement(symbol);
        boolean snapshot = record.amISnapshotRecord();
        if (element == null || !element.hasRecord(snapshot)) {
            return;
        }
        // Clearing the slot first lets setRecord withdraw any countable contribution before the
        // raw count drops.
        setRecord(element, snapshot, null, Integer.MIN_VALUE);
        if (snapshot) {
            records.snapshotRecordCount--;
        } else {
            records.realTimeRecordCount--;
        }
        // The symbol entry goes once neither slot holds a record, so getSymbols lists only symbols
        // still in use.
        if (element.isEmpty()) {
            records.elementsBySymbol.remove(symbol);
        }
        notifyListeners();
    }

    public synchronized void onRecordEvent(RefreshableActiveRecord record, String symbol, int event) {
        RecordMonitorInternal.Element element = records.getElement(symbol);
        boolean snapshot = record.amISnapshotRecord();
        // Events for a symbol or kind with no registered record are ignored.
        if (element == null || !element.hasRecord(snapshot)) {
            return;
        }
        setRecord(element, snapshot, record, event);
        notifyListeners();
    }

    // Sets a record and its state, keeping the countable counts in step.
    private void setRecord(RecordMonitorInternal.Element element, boolean snapshot, RefreshableActiveRecord record, int state) {
        // A real-time record moving from state 1 (subscription sent) to 2 (ready) turns countable
        // from false to true and adds one to the real-time countable count.
        boolean countedBefore = element.isCountableRecord(snapshot);
        element.setRecord(snapshot, record, state);
        boolean countedAfter = element.isCountableRecord(snapshot);
        if (countedAfter && !countedBefore) {
            records.incrementCountable(snapshot);
        } else if (countedBefore && !countedAfter) {
            records.decrementCountable(snapshot);
        }
    }

    public void setQuoteLimit(int quoteLimit) {
        synchronized (this) {
            this.quoteLimit = quoteLimit;
        }
        // Listeners are called after the lock is released, with the new limit in their counts.
        notifyListeners();
    }

    public synchronized int getRecordLimit() {
        return quoteLimit;
    }

    public synchronized int getActiveRecordCount() {
        return records.getCountableRealTimeCount();
    }

    public synchronized int getSnapshotRecordCount() {
        return records.getCountableSnapshotCount();
    }

    public synchronized int getTotalRecordCount() {
        return records.getCountableTotalCount();
    }

    public synchronized String[] getSymbols() {
        return records.getSymbols();
    }

    public synchronized void addListener(ActiveRecordStatusListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ActiveRecordStatusListener listener) {
        listeners.remove(listener);
    }

    public synchronized void dispose() {
        listeners.clear();
        records.elementsBySymbol.clear();
    }

    private void notifyListeners() {
        ActiveRecordStatusListener[] copy;
        int active, snapshot, total, limit;
        // The listeners and all four values are taken together, so every listener sees one
        // consistent set, and listener code runs without holding the monitor.
        synchronized (this) {
            copy = (ActiveRecordStatusListener[]) listeners.toArray(new ActiveRecordStatusListener[listeners.size()]);
            active = getActiveRecordCount();
            snapshot = getSnapshotRecordCount();
            total = getTotalRecordCount();
            limit = quoteLimit;
        }
        for (int i = 0; i < copy.length; i++) {
            copy[i].updateCounts(active, snapshot, total, limit);
        }
    }
}
