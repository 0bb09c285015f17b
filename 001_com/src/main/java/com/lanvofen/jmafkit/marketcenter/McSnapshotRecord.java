/*
 * Builds a McActiveRecord that keeps one picture of a symbol. The copying constructor takes over a
 * live record's values and snapshot flag, so the record is either ready at once or subscribes
 * itself. The overrides tie its release to the session's snapshot records, keep the server
 * subscription while a live record for the symbol remains, and drop every delta.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.tuple.ActiveRecordMonitor;
import com.lanvofen.jmaf.tuple.StandardActiveFields;

/**
 * A record that holds one snapshot of a symbol and does not follow its changes: deltas are
 * ignored, a later full snapshot (after a reconnect) replaces the values. The session keeps these
 * records apart from the live ones and uses them where a still picture of the symbol is enough
 * (format, name, time zone, category).
 */
public class McSnapshotRecord extends McActiveRecord {

    /**
     * Starts from the values of the session's live record for the symbol, so no request is sent
     * when that record already has its snapshot.
     */
    public McSnapshotRecord(McActiveRecord activeRecord) {
        // Takes the live record's session, monitor and trackExtremes, so both records report
        // through the same monitor.
        initialize(activeRecord.session, activeRecord.symbol, activeRecord.monitor, activeRecord.trackExtremes);
        fieldValues.putAll(activeRecord.fieldValues);
        // the status flags object belongs to the record that created it
        fieldValues.remove(StandardActiveFields.statusFlags);
        // statusFlags here is this record's own field. Only a non-null one replaces the removed
        // entry; otherwise the map holds no status flags at all.
        if (statusFlags != null)
            fieldValues.put(StandardActiveFields.statusFlags, statusFlags);
        isDelayed = activeRecord.isDelayed;
        snapshotReceived = activeRecord.snapshotReceived;
        // A copied true flag makes the record ready with state 0 and "OK."; otherwise it
        // subscribes now only when the session is connected.
        if (snapshotReceived)
            setState(0, "OK.");
        else if (session.isConnected())
            sendSubscribeQuery();
    }

    /**
     * Requests the snapshot of the symbol (at once when connected, else on connecting).
     */
    public McSnapshotRecord(McSession session, String symbol, ActiveRecordMonitor monitor, boolean trackExtremes) {
        super(session, symbol, monitor, trackExtremes);
    }

    @Override
    public boolean amISnapshotRecord() {
        return true;
    }

    @Override
    protected void releaseSymbol() {
        session.removeSnapshotRecord(symbol);
    }

    @Override
    protected void sendUnsubscribeQuery() {
        // the server subscription is one per symbol: it stays while the live record follows it
        if (!session.activeRecords.containsKey(symbol))
            super.sendUnsubscribeQuery();
    }

    @Override
    public void onQuotesSnapshotDelta(SnapshotData event) {
        // a snapshot record keeps the values of its snapshot
    }
}
