/*
 * Holds a snapshot record's values in a side buffer while a quote is fetched, then merges the
 * fetched values into the record's fields and announces them. Building an initialized record, or a
 * field-change notice, moves the current values into snapshotValues, and putPairs then writes
 * incoming pairs there while fieldValues is empty. updateSumDoubleFields builds a request from the
 * symbol and a type, posts it on a new thread and parses name=value lines from the reply. After a
 * successful reply, applySnapshot runs on the Swing event thread: it rebuilds fieldValues from the
 * buffer plus the converted reply values, drops the buffer and passes every field key to the
 * superclass notification. The state moves through 1 "Downloading.", 0 "OK." and 2 "Error." as
 * these steps succeed or fail.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecordMonitor;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.Pair;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Snapshot record whose field values are completed by a quote request to a data source.
 * The received name=value pairs are mapped to active fields by name.
 */
public final class McCountableSnapshotRecord extends McSnapshotRecord {
    /**
     * Buffers values while a download is pending and is null when nothing is buffered.
     * applySnapshot sets it back to null, and that null is what lets putPairs write to fieldValues
     * again.
     */
    protected Hashtable snapshotValues = null;

    /**
     * Used by applySnapshot to parse DateTime-typed reply values; one static instance is shared by
     * every record.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy HH:mm:ss");

    /**
     * Base address passed to LCUtil.buildUrl. When it is null, no request is sent and
     * updateSumDoubleFields goes straight to the error state.
     */
    String dataSource = null;

    /**
     * For a record that is already initialized, buffers its current values first so the request
     * thread can read SECURITY_TYPE from snapshotValues, marks the state as downloading, then
     * starts the request.
     */
    public McCountableSnapshotRecord(McActiveRecord activeRec, String dataSource) {
        super(activeRec);
        this.dataSource = dataSource;
        if (isInitialized()) {
            updateSumIntFields();
            setState(1, "Downloading.");
            updateSumDoubleFields();
        }
    }

    /**
     * Only stores the data source: nothing is buffered and no request is made here, and
     * setReadyState is the override that can start one later.
     */
    public McCountableSnapshotRecord(McSession session, String symbol, ActiveRecordMonitor initializer, boolean daleyedInit, String dataSource) {
        super(session, symbol, initializer, daleyedInit);
        this.dataSource = dataSource;
    }

    /**
     * Left empty, so releasing the symbol does nothing for this record.
     */
    @Override
    protected final void releaseSymbol() {
    }

    /**
     * Snapshots are allowed only before the record is initialized.
     */
    @Override
    protected final boolean isSnapshotAllowed() {
        if (!isInitialized())
            return true;
        return false;
    }

    /**
     * Starts the quote request only while the record is not initialized; a record built from an
     * McActiveRecord that was already initialized started its request in the constructor.
     */
    @Override
    protected final void setReadyState() {
        if (!isInitialized()) {
            updateSumDoubleFields();
        }
    }

    /**
     * Moves all current values into snapshotValues, creating it if needed and keeping values it
     * already buffers, and empties fieldValues so that later pairs are buffered there instead.
     */
    private void updateSumIntFields() {
        // Init flush
        if (snapshotValues == null) {
            // The first flush copies the current values into a new table. Later flushes add to
            // that table, and newer field values overwrite keys that are already buffered.
            snapshotValues = new Hashtable(fieldValues);
        } else {
            snapshotValues.putAll(fieldValues);
        }
        fieldValues.clear();
    }

    /**
     * Routes each pair by phase. While fieldValues holds anything, the pair is written there;
     * while fieldValues is empty and a buffer exists, it is buffered; with no buffer as well, it
     * is dropped. For example, just after a flush fieldValues has 0 entries, so a BID pair goes
     * into snapshotValues, whereas after applySnapshot fieldValues holds at least DELAY and
     * MIN_DELAY, so the same pair goes straight into fieldValues.
     */
    @Override
    protected final void putPairs(Pair fieldSnap[]) {
        for (int i = 0, fl = fieldSnap.length; i < fl; i++) {
            Pair field = fieldSnap[i];
            if (fieldValues.size() > 0) {
                fieldValues.put(field.getA(), field.getB());
            } else if (snapshotValues != null) {
                snapshotValues.put(field.getA(), field.getB());
            }
        }
    }

    /**
     * Never forwards to the superclass. It flushes into the buffer when the record is
     * uninitialized or a download is pending, so within this class the superclass notification is
     * reached only through applySnapshot.
     */
    @Override
    protected final void notifyFieldsChanged(ActiveField[] fields) {
        // We should re-init the fields
        if(!isInitialized() || snapshotValues != null) {
            updateSumIntFields();
        }
    }

    /**
     * Resolves a request type, then fetches and parses the quote on a new thread so the caller is
     * not blocked by the network call.
     */
    private void updateSumDoubleFields() {
        if (dataSource != null) {
            new Thread(new Runnable() {
                public final void run() {
                    try {
                        String uType = null;

                        // Request type from the security type
                        if (snapshotValues != null) {
                            // Reads the buffered security type on the request thread and casts it
                            // to Integer. Codes 1, 20, 34, 37 and 38 give stock, 2 gives future, 5
                            // gives optstock and 6 gives index; any other code leaves uType null.
                            Object type = snapshotValues.get(StandardActiveFields.SECURITY_TYPE);
                            if (type != null) {
                                switch (((Integer) type).intValue()) {
                                    case 1:
                                    case 20:
                                    case 34:
                                    case 37:
                                    case 38: {
                                        uType = "stock";
                                        break;
                                    }
                                    case 2: {
                                        uType = "future";
                                        break;
                                    }
                                    case 5: {
                                        uType = "optstock";
                                        break;
                                    }
                                    case 6: {
                                        uType = "index";
                                        break;
                                    }
                                }
                            }
                        }

                        // Falls back on the symbol's prefix: "O:XYZ" gives optstock, "$XYZ" gives
                        // index, and anything else gives an empty type.
                        if (uType == null) {
                            if (symbol.startsWith("O:")) {
                                uType = "optstock";
                            } else if (symbol.startsWith("$")) {
                                uType = "index";
                            } else {
                                uType = "";
                            }
                        }

                        LCSessionProperties props = new LCSessionProperties();

                        props.put("symbol", symbol);
                        props.put("type", uType);
                        // The symbol and type become request properties, and the built URL is
                        // resolved through the shared LiveChartState before it is posted.
                        String url = LiveChartState.getInstance().resolveUrl(LCUtil.buildUrl(dataSource, props));
                        List res = CommonUtils.postForLines(url);

                        // The reply counts as a success only when its first line starts with
                        // "ok:". An empty reply or any other first line sets the error state.
                        if (res.size() > 0 && ((String) res.get(0)).indexOf("ok:") == 0) {
                            final Map values = new HashMap();
                            for (int i = 1; i < res.size(); i++) {
                                String line = (String) res.get(i);
                                // Each later line splits at its first '='. For example, "bid=12.5"
                                // gives key "bid" and value "12.5", and "a=b=c" gives "a" and
                                // "b=c"; lines with no '=', or starting with '=', are skipped.
                                int pos = line.indexOf("=");
                                if (pos > 0) {
                                    values.put(line.substring(0, pos), line.substring(pos + 1));
                                }
                            }
                            // Hands the parsed map to the Swing event thread, so applySnapshot and
                            // its field updates run there rather than on the request thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                public final void run() {
                                    // Now apply
                                    applySnapshot(values);
                                }
                            });
                        } else {
                            setState(2, "Error.");
                        }
                    } catch (IOException e) {
                        // A failed post is logged and ends in the error state, with no values
                        // applied.
                        Debug.logUnwrapped(e);
                        setState(2, "Error.");
                    }
                }
            }).start();

        } else {
            // Without a data source, the buffered values are restored at once with no received
            // values. The state then ends as error, replacing the OK set inside applySnapshot.
            applySnapshot(null);
            setState(2, "Error.");
        }
    }

    // Response keys mapped to active fields
    private static Map fieldByName;

    static {
        fieldByName = new HashMap();

        fieldByName.put("aexg", StandardActiveFields.ASK_EXCHANGE);
        fieldByName.put("annhigh", StandardActiveFields.ANNUAL_HIGH);
        fieldByName.put("annlow", StandardActiveFields.ANNUAL_LOW);
        fieldByName.put("ask", StandardActiveFields.ASK);
        fieldByName.put("asksize", StandardActiveFields.ASK_SIZE);
        fieldByName.put("avevol", StandardActiveFields.AVERAGE_VOLUME);
        fieldByName.put("beta", StandardActiveFields.BETA);
        fieldByName.put("bexg", StandardActiveFields.BID_EXCHANGE);
        fieldByName.put("bid", StandardActiveFields.BID);
        fieldByName.put("bidsize", StandardActiveFields.BID_SIZE);
        fieldByName.put("delivery", StandardActiveFields.DELIVERY);
        fieldByName.put("desc", StandardActiveFields.DESCRIPTION);
        fieldByName.put("dividend", StandardActiveFields.DIVIDEND);
        fieldByName.put("divyield", StandardActiveFields.DIVIDEND_YIELD);
        fieldByName.put("dte", StandardActiveFields.DAYS_TO_EXPIRATION);
        fieldByName.put("eps", StandardActiveFields.EPS);
        fieldByName.put("exchg", StandardActiveFields.EXCHANGE);
        fieldByName.put("exp", StandardActiveFields.EXPIRATION);
        fieldByName.put("high", StandardActiveFields.HIGH);
        fieldByName.put("last", StandardActiveFields.LAST);
        fieldByName.put("low", StandardActiveFields.LOW);
        fieldByName.put("oldsettle", StandardActiveFields.OLD_SETTLE);
        fieldByName.put("open", StandardActiveFields.OPEN);
        fieldByName.put("openint", StandardActiveFields.OPEN_INTEREST);
        fieldByName.put("pe", StandardActiveFields.PE_RATIO);
        fieldByName.put("prev", StandardActiveFields.PREVIOUS);
        // "recent" maps to null, so applySnapshot's null check skips any value received under it,
        // just as it skips keys absent from this map.
        fieldByName.put("recent", null);
        fieldByName.put("texg", StandardActiveFields.TRADE_EXCHANGE);
        fieldByName.put("time", StandardActiveFields.TIME);
        fieldByName.put("tradesize", StandardActiveFields.TRADE_SIZE);
        fieldByName.put("utcabsupdatetime", StandardActiveFields.UTC_ABS_UPDATE_TIME);
        fieldByName.put("volume", StandardActiveFields.VOLUME);
        fieldByName.put("wh52date", StandardActiveFields.WEEK52_HIGH_DATE);
        fieldByName.put("wl52date", StandardActiveFields.WEEK52_LOW_DATE);
        fieldByName.put("delay", StandardActiveFields.DELAY);
        fieldByName.put("mindelay", StandardActiveFields.MIN_DELAY);
    }

    /**
     * Rebuilds fieldValues as a fresh copy of the buffer, then writes converted reply values over
     * it. The zero DELAY and MIN_DELAY entries stay unless the reply carries "delay" or
     * "mindelay", whose values are written afterwards and replace them.
     */
    private void applySnapshot(Map values) {
            setState(0, "OK.");
            fieldValues = new Hashtable(snapshotValues);
            fieldValues.put(StandardActiveFields.DELAY, new Integer(0));
            fieldValues.put(StandardActiveFields.MIN_DELAY, new Integer(0));
            // Dropping the buffer makes putPairs write into fieldValues again, which from here on
            // holds at least the two delay entries.
            snapshotValues = null;
            // Convert the received values by field type
            if (values != null) {
                for (Object o : values.keySet()) {
                    String key = (String) o;
                    ActiveField field = (ActiveField) fieldByName.get(key);
                    if (field != null) {
                        String val = (String) values.get(key);
                        // Converts by the field's declared type: Price wraps a double, Double,
                        // Integer and Long parse numbers, DateTime parses with dateFormat, and any
                        // other type keeps the raw string. Each parse is given a default of NaN
                        // for Price and Double, Integer.MIN_VALUE for Integer and (widened) for
                        // Long, and DateTime(0L) for DateTime.
                        if (field.getType() == Price.class) {
                            fieldValues.put(field, new Price(CommonUtils.toDouble(val, Double.NaN)));
                        } else if (field.getType() == Double.class) {
                            fieldValues.put(field, CommonUtils.toDouble(val, Double.NaN));
                        } else if (field.getType() == Integer.class) {
                            fieldValues.put(field, CommonUtils.toInt(val, Integer.MIN_VALUE));
                        } else if (field.getType() == Long.class) {
                            fieldValues.put(field, CommonUtils.toLong(val, Integer.MIN_VALUE));
                        } else if (field.getType() == DateTime.class) {
                            fieldValues.put(field, CommonUtils.parseDateTime(val, dateFormat, new DateTime(0L)));
                        } else {
                            fieldValues.put(field, val);
                        }
                    }
                }
            }
            // Announces every key now in fieldValues, buffered and received alike, by calling the
            // superclass directly, because this class's own notifyFieldsChanged only buffers.
            super.notifyFieldsChanged((ActiveField[]) fieldValues.keySet().toArray(new ActiveField[fieldValues.size()]));

    }
}
