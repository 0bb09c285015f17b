/*
 * Gives templates the live records of any number of symbols by name. get creates a record and its
 * RecordModel at the first lookup of a symbol and returns the same model on later lookups. release
 * stops every record and empties both maps, so a lookup after release starts a new record.
 */
package com.lanvofen.livecharts.research.template.record;

import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.runtime.SymbolRecord;

import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The "symbolRecords" model: the standard live fields of any symbol a template names, as in
 * ${symbolRecords["IBM"].Last}. A symbol's record starts at its first lookup.
 */
public final class SymbolRecordsModel extends RecordDataProvider implements TemplateHashModel {
    private static final Map fieldMap = new HashMap();

    static {
        registerFields(fieldMap, StandardActiveFields.getAvailableFieldsAsList());
    }

    /**
     * Symbol to SymbolRecord, kept so that release can stop them; models holds the matching
     * RecordModel under the same keys.
     */
    private final Map records = new HashMap();
    private final Map models = new HashMap();

    /**
     * Incomplete until the first record update, so that the template provider listens for it.
     */
    public SymbolRecordsModel() {
        // No symbol is passed to the base class, since every symbol here comes from a lookup.
        super(null);
    }

    /**
     * Synchronized so that two lookups of the same symbol cannot both miss and start two records
     * for it.
     */
    public synchronized TemplateModel get(String recordSymbol) {
        TemplateModel model = (TemplateModel) models.get(recordSymbol);
        if (model == null) {
            SymbolRecord record = startRecord(recordSymbol);
            records.put(recordSymbol, record);
            model = new RecordModel(record, fieldMap);
            models.put(recordSymbol, model);
        }
        return model;
    }

    /**
     * Never empty, since any symbol name can be looked up.
     */
    public boolean isEmpty() {
        return false;
    }

    public TemplateModel getModel() {
        return this;
    }

    @Override
    public String getModelType() {
        return "symbolRecords";
    }

    public synchronized void release() {
        for (Iterator it = records.values().iterator(); it.hasNext();) {
            ((SymbolRecord) it.next()).stop();
        }
        records.clear();
        models.clear();
    }
}
