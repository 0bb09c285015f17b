/*
 * Gives subclasses the pieces for a record-backed template model. registerFields builds the
 * name-to-field map, and startRecord makes a SymbolRecord whose changes mark the provider complete
 * and notify its listeners. RecordModel answers template lookups from the map and the record.
 * updatePending is shared, under this provider's monitor, between the thread calling
 * onFieldsChanged and the event thread.
 */
package com.lanvofen.livecharts.research.template.record;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.livecharts.research.template.ModelProviderAdapter;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.util.common.CommonUtils;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Base of the providers that show live record fields to templates, keyed by field name
 * (${record.Last}). A field the map does not know reads "N/A", a field without a value "[ ]".
 */
public abstract class RecordDataProvider extends ModelProviderAdapter {
    /**
     * Shared scalars returned for every missing lookup instead of a new object each time.
     */
    private static final SimpleScalar emptyValue = new SimpleScalar("[ ]");
    private static final SimpleScalar unavailableValue = new SimpleScalar("N/A");

    protected final String symbol;
    /**
     * True from the first change of a burst until the queued runnable starts.
     */
    private boolean updatePending = false;

    public RecordDataProvider(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Puts each active field of the list into the map under its name.
     */
    protected static void registerFields(Map fieldMap, List fields) {
        for (Iterator it = fields.iterator(); it.hasNext();) {
            ActiveField field = (ActiveField) it.next();
            // A later field with the same name replaces the earlier one.
            fieldMap.put(field.getName(), field);
        }
    }

    /**
     * A live record for the symbol (started unless the symbol is empty). Updates mark this
     * provider complete and tell its listeners on the event thread, once per burst of updates.
     */
    protected final SymbolRecord startRecord(String recordSymbol) {
        SymbolRecord record = new SymbolRecord(recordSymbol) {
            @Override
            public void onFieldsChanged(ActiveRecord data, ActiveField[] fields) {
                synchronized (RecordDataProvider.this) {
                    // While a notification is already queued, further changes add nothing; the
                    // queued one will still run after them, so listeners are not flooded.
                    if (updatePending) {
                        return;
                    }
                    updatePending = true;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        synchronized (RecordDataProvider.this) {
                            // Cleared before notifying, so a change that arrives during
                            // notifyListeners queues a fresh notification.
                            updatePending = false;
                        }
                        // complete and the listener calls are only touched here on the event
                        // thread.
                        complete = true;
                        notifyListeners();
                    }
                });
            }
        };
        if (!CommonUtils.isEmpty(recordSymbol)) {
            record.start();
        }
        return record;
    }

    /**
     * The fields of one record, looked up through the field map.
     */
    protected static final class RecordModel implements TemplateHashModel {
        private final SymbolRecord record;
        private final Map fieldMap;

        public RecordModel(SymbolRecord record, Map fieldMap) {
            this.record = record;
            this.fieldMap = fieldMap;
        }

        public TemplateModel get(String key) {
            ActiveField field = (ActiveField) fieldMap.get(key);
            if (field == null) {
                return unavailableValue;
            }
            // A known field with no data yet, meaning no active record or no value for the field,
            // shows the empty placeholder.
            if (record.getActiveRecord() == null || !record.hasValue(field)) {
                return emptyValue;
            }
            // Formatted on each read, so every render shows the record's current value.
            return new SimpleScalar(record.getFormattedValue(field));
        }

        public boolean isEmpty() {
            return false;
        }
    }
}
