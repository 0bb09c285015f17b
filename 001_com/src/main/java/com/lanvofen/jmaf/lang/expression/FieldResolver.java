/*
 * Finds a time series field by name, ignoring letter case, while a null name selects the series'
 * default field instead. When the series has no default field or no field name matches, it throws
 * IllegalArgumentException naming the problem, so callers get the failure unchecked.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;

abstract class FieldResolver
{
    public static final TimeSeriesField findField (TimeSeries dataSource,
                                                   String identifier)
    {
        if (identifier == null)
        {
            final TimeSeriesField field;
            if ((field = dataSource.getDefaultField()) != null)
                return field;
            throw new IllegalArgumentException("Time series has no default field");
        }
        final TimeSeriesField[] tf = dataSource.getFields();
        for (int i = 0; i < tf.length; i++)
            if (tf[i].getName().equalsIgnoreCase(identifier))
                return tf[i];
        throw new IllegalArgumentException("Field " + identifier + " not found");
    }
}
