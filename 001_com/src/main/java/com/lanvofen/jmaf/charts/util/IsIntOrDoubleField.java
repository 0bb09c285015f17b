/*
 * Filters time series fields: apply returns the field unchanged when its class is int or double,
 * and null for any other type.
 */
package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.util.UnaryFunction;

public final class IsIntOrDoubleField implements UnaryFunction {
    static {
        new IsIntOrDoubleField();
    }

    public final Object apply(Object aValue) {
        TimeSeriesField f = (TimeSeriesField)aValue;
        Class c = f.getFieldClass();
        if (!(c == int.class || c == double.class)) {
            return null;
        }
        return aValue;
    }
}
