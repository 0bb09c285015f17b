/*
 * Implicit conversion that turns a DataSourceFieldPair into a FunctionStudy showing the chosen
 * field of the source's time series unchanged, through the identity function.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.FunctionStudy;
import com.lanvofen.jmaf.lang.StandardFunctions;
import com.lanvofen.util.Debug;

/**
 * Converter from a DataSourceFieldPair to a FunctionStudy object
 */
final class DataSourceFieldPairToLayerObject implements ImplicitConvertFunction {
    public final Class getArgumentType() {
        return DataSourceFieldPair.class;
    }
    
    public final Class getReturnType() {
        return FunctionStudy.class;
    }
    
    public final boolean needsDispose() {
        return true;
    }    
    
    public final Object convert(Object source) {
    	// Resolve DataSource to Function Study
        if (Debug.assertsEnabled) {
            Debug.assertTrue(source instanceof DataSourceFieldPair);
        }
        
        DataSourceFieldPair fieldPair = (DataSourceFieldPair)source;
        ChartDataSource cds = fieldPair.getDataSource();
        String field = fieldPair.getField();
    	
    	TimeSeries series = cds.getTimeSeries();
    	// A null field is passed to FieldResolver.findField as is.
    	TimeSeriesField ds_field = FieldResolver.findField(series, field);
    	ErgonomicName name = cds.getErgonomicName();
        // The name gets a ".field" suffix only when a field was given: source A with field close
        // yields A.close, and no field leaves just A.
        name = new CompoundErgonomicName(new Object[] {name, field == null ? "" : "." + field});

        // The study uses the pair's time series directly, with the source's format definition and
        // time zone offset.
        return new FunctionStudy(series, ds_field,
                StandardFunctions.identity, cds.getFormatDef(),
                name,
                cds.getTimeZoneOffset());        
    }
}
