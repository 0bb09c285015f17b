/*
 * Serves quote records with fixed values for tests, acting as both the session and its own
 * ActiveRecordSession facet. JmafSessionManager builds it from the argument array given to
 * openSession, and those arguments become the server and port in its name. Every record request
 * builds a fresh FixedRecord filled in for the two known symbols. Static counters record
 * constructions and dispose calls, so tests can check how often the manager builds and releases
 * sessions.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.session.SessionFacet;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveFieldFlag;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.SimpleStatusDescription;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test session serving quote records of fixed values: IBM (last 105, open 100, bid 104.5) and
 * MSFT (last 52, bid 50). It counts how many instances were made and disposed.
 */
public class FixedQuoteSession implements Session, ActiveRecordSession {
    /**
     * Shared by every instance and never reset, so tests compare against values read before they
     * start rather than against zero.
     */
    public static int created;
    public static int disposed;

    private final String name;

    public FixedQuoteSession(String server, int port) {
        name = server + ":" + port;
        created++;
    }

    public SessionFacet getFacet(Class facetInterface) {
        // Answers any facet interface this class implements with itself, and every other interface
        // with null.
        return facetInterface.isInstance(this) ? (SessionFacet) this : null;
    }

    public Session getSession() {
        return this;
    }

    public String getName() {
        return name;
    }

    public void dispose() {
        disposed++;
    }

    public ActiveRecord getActiveRecordFor(RawSymbolName symbol) {
        return getActiveRecordFor(symbol, false, false);
    }

    public ActiveRecord getActiveRecordFor(RawSymbolName symbol, boolean aap) {
        return getActiveRecordFor(symbol, aap, false);
    }

    /**
     * The onDemand and createSnapshot flags are ignored. A symbol other than the two known ones
     * gets an empty record, whose reads give NaN, Integer.MIN_VALUE or null.
     */
    public ActiveRecord getActiveRecordFor(RawSymbolName symbol, boolean onDemand, boolean createSnapshot) {
        FixedRecord record = new FixedRecord();
        if ("IBM".equals(symbol.toString())) {
            record.put(StandardActiveFields.LAST, 105.0).put(StandardActiveFields.OPEN, 100.0).put(StandardActiveFields.BID, 104.5);
        } else if ("MSFT".equals(symbol.toString())) {
            record.put(StandardActiveFields.LAST, 52.0).put(StandardActiveFields.BID, 50.0);
        }
        return record;
    }

    public ActiveRecord getHistoricRecordFor(RawSymbolName rsn, Aggregation aggregation, int bars, DateTime startingDate, int volume) {
        // Aggregation, bar count, start date and volume are all ignored, so history is the same
        // fixed record.
        return getActiveRecordFor(rsn);
    }

    public ActiveRecord getCountableSnapshotRecordFor(RawSymbolName symbol) {
        return getActiveRecordFor(symbol);
    }

    /** A ready record whose values never change. */
    public static final class FixedRecord implements ActiveRecord {
        /**
         * LinkedHashMap keeps insertion order, so getFields lists the fields in the order put
         * added them.
         */
        final Map<ActiveField, Object> values = new LinkedHashMap<ActiveField, Object>();

        public FixedRecord put(ActiveField field, Object value) {
            values.put(field, value);
            // Returning this lets all values of one record be chained in a single statement.
            return this;
        }

        public ActiveField[] getFields() {
            return values.keySet().toArray(new ActiveField[0]);
        }

        public int readIntField(ActiveField af) {
            Object value = values.get(af);
            // A missing field or a non-numeric value gives Integer.MIN_VALUE instead of an
            // exception.
            return value instanceof Number ? ((Number) value).intValue() : Integer.MIN_VALUE;
        }

        public double readDoubleField(ActiveField af) {
            Object value = values.get(af);
            // A missing field gives NaN, which then spreads through any arithmetic done on it.
            return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
        }

        public Object readField(ActiveField field) {
            return values.get(field);
        }

        public boolean hasGlobalFlag(ActiveField af, ActiveFieldFlag flag) {
            return false;
        }

        public void clearGlobalFlag(ActiveField af, ActiveFieldFlag flag) {
        }

        public boolean hasValue(ActiveField field) {
            // True only for fields added with put; a field put with a null value still counts.
            return values.containsKey(field);
        }

        /**
         * Listeners are not kept, because the values never change and no update is ever sent.
         */
        public void addActiveRecordListener(ActiveRecordListener listener) {
        }

        public void removeActiveRecordListener(ActiveRecordListener listener) {
        }

        public void addStatusListener(StatusListener listener) {
            // The listener is told status 0 at once, inside this call, so it never waits for a
            // later notice.
            listener.onStatusSet(this, 0);
        }

        public void removeStatusListener(StatusListener listener) {
            listener.onStatusCleared(this, 0);
        }

        public int getStatus() {
            return 0;
        }

        public OpinionInfoListener getStatusDescription() {
            return new SimpleStatusDescription("OK");
        }

        public Object clone() {
            // Returns the same instance, so a put on the clone also changes the original.
            return this;
        }

        public void dispose() {
        }

        public boolean amISnapshotRecord() {
            return false;
        }

        public void refresh() {
        }
    }
}
