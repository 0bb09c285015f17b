/*
 * Describes one server-calculated field: on top of the inherited field data it holds a refresh
 * period in cycles and a set of allowed category numbers, and accepts decides whether a record
 * with a given category may use the field.
 */
package com.lanvofen.livecharts;

import com.lanvofen.jmaf.tuple.StandardAdditionalyProvidedActiveField;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A field that is provided by the CCS server.
 */
public final class CCSField extends StandardAdditionalyProvidedActiveField {
    private Set allowedValues;
    public final int period;

    public CCSField(int ordinal, String name, String abbreviatedName, String displayName, String description, Class type,
        int period, String allowedValuesString) {
        super(ordinal, name, abbreviatedName, displayName, description, type);
        this.period = period;
        allowedValues = new HashSet();
        // Parses a slash-separated list such as "3/7/12" into Integers; an empty string leaves the
        // set empty, and a non-numeric token throws NumberFormatException.
        StringTokenizer st = new StringTokenizer(allowedValuesString, "/");
        while (st.hasMoreTokens()) {
            allowedValues.add(Integer.parseInt(st.nextToken()));
        }
    }

    public final boolean accepts(int category) {
        // if the category is not available, simply accept it.
        if (category == Integer.MIN_VALUE) {
            return true;
        }
        // An empty set accepts every category.
        if (allowedValues.isEmpty() || allowedValues.contains(category)) {
            return true;
        }
        return false;
    }
}
