/*
 * Abstract message that holds one key string and a list of value strings through plain getters and
 * setters. setValues keeps the caller's list reference as it is, so later changes the caller makes
 * to that list show through getValues.
 */
package com.peltalor.stas;

import java.util.List;

/**
 * Base of the entitlement mappings the host sends: one key (a group or category) and the ids
 * mapped to it.
 */
public abstract class KeyValuesMapping extends StasMessage {

    private String key;
    private List<String> values;


    public String getKey() {
        return key;
    }

    public List<String> getValues() {
        return values;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
