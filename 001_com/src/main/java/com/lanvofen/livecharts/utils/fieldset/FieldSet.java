/*
 * Holds an id and an array of ActiveField values. The array is stored and returned as the same
 * reference, and setActiveFields replaces it while the id stays fixed.
 */
package com.lanvofen.livecharts.utils.fieldset;

import com.lanvofen.jmaf.tuple.ActiveField;

public final class FieldSet {
    private String id = null;
    private ActiveField[] activeFields = null;

    public FieldSet(String id, ActiveField[] activeFields) {
        this.id = id;
        this.activeFields = activeFields;
    }

    public final String getId() {
        return id;
    }

    public final ActiveField[] getActiveFields() {
        return activeFields;
    }

    public final void setActiveFields(ActiveField[] fields) {
        activeFields = fields;
    }
}
