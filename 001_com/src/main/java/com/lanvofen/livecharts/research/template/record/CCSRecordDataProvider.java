/*
 * For one symbol, builds a field map of the CCS fields and a live record, and serves both to
 * templates through RecordModel. release stops the record started in the constructor.
 */
package com.lanvofen.livecharts.research.template.record;

import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.runtime.SymbolRecord;

import freemarker.template.TemplateModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The "ccs" model: the CCS fields of the template's symbol. The field list is read when the
 * provider is made, since the server may set the CCS fields after start-up.
 */
public final class CCSRecordDataProvider extends RecordDataProvider {
    private final SymbolRecord record;
    private final RecordModel model;

    public CCSRecordDataProvider(String symbol) {
        super(symbol);
        Map fieldMap = new HashMap();
        // Keys are the fields' names, so a template looks a CCS field up by its name.
        registerFields(fieldMap, Arrays.asList(StandardActiveFields.getCCSFields()));
        // Started after the map is built; an empty symbol gives a record that is never started.
        record = startRecord(symbol);
        model = new RecordModel(record, fieldMap);
    }

    public TemplateModel getModel() {
        return model;
    }

    @Override
    public String getModelType() {
        return "ccs";
    }

    public void release() {
        record.stop();
    }
}
