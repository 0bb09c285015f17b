/*
 * Serves the live record of one symbol as a template model: a SymbolRecord is obtained from
 * startRecord at construction and wrapped with the class-wide field map in a RecordModel, and
 * release stops that record, so release belongs after the last use of the model.
 */
package com.lanvofen.livecharts.research.template.record;

import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.runtime.SymbolRecord;

import freemarker.template.TemplateModel;

import java.util.HashMap;
import java.util.Map;

/**
 * The "record" model: the standard live fields of the template's symbol.
 */
public final class StandardRecordDataProvider extends RecordDataProvider {
    /**
     * Built once for the class from every available standard field, and shared by the RecordModel
     * of every instance.
     */
    private static final Map fieldMap = new HashMap();

    static {
        registerFields(fieldMap, StandardActiveFields.getAvailableFieldsAsList());
    }

    private final SymbolRecord record;
    private final RecordModel model;

    public StandardRecordDataProvider(String symbol) {
        super(symbol);
        record = startRecord(symbol);
        model = new RecordModel(record, fieldMap);
    }

    public TemplateModel getModel() {
        return model;
    }

    @Override
    public String getModelType() {
        return "record";
    }

    public void release() {
        record.stop();
    }
}
