/*
 * Implicit conversion that lets a bare chart data source stand wherever a DataSourceFieldPair is
 * expected, by pairing it with a null field.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.util.Debug;

/**
 * Converter from a DataSource to a DataSourceFieldPair object
 */
final class DataSourceToDataSourceFieldPair implements ImplicitConvertFunction {
    public final Class getArgumentType() {
        return ChartDataSource.class;
    }
    
    public final Class getReturnType() {
        return DataSourceFieldPair.class;
    }
    
    public final boolean needsDispose() {
        return false;
    }
    
    public final Object convert(Object source) {
    	// Pair the DataSource with no field
        if (Debug.parametersChecked) {
            // Checked only when parameter checking is on; otherwise a wrong type fails at the cast
            // below.
            Debug.requireTrue(source instanceof ChartDataSource);
        }
        
        ChartDataSource cds = (ChartDataSource)source;
        return new DataSourceFieldPair(cds, null);
    }
}
