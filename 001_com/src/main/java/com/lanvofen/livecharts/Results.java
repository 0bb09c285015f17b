/*
 * Bundles a key with its string-valued and numeric-valued maps and a set of both maps' keys, built
 * once in the constructor; the no-argument form gives an empty key and empty collections.
 */
package com.lanvofen.livecharts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class Results {
    public final String key;
    public final Map stringValues;
    public final Map numericValues;
    public final Set allKeys;

    Results(String aKey, Map stringValues, Map numericValues) {
        this.key = aKey;
        this.stringValues = stringValues;
        this.numericValues = numericValues;
        this.allKeys = new HashSet();
        this.allKeys.addAll(this.stringValues.keySet());
        this.allKeys.addAll(this.numericValues.keySet());
    }

    Results() {
        this.key = "";
        this.stringValues = new HashMap();
        this.numericValues = new HashMap();
        this.allKeys = new HashSet();
    }
}
