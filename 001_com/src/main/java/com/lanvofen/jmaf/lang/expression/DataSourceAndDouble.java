/*
 * Builds a FunctionStudy that applies one arithmetic operator between a data-source field and a
 * constant. invoke finds the field on the operand's time series, wraps the BinaryOp and the
 * constant in a UnaryOp, and composes a display name from the source name, field, symbol and
 * number. When the operand is already a FunctionSeries around a MyFunction, its inputs and
 * function are taken over, so the new study sits on those inputs rather than on the wrapped
 * series. The interpreter registers one instance per operator and argument order.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.FunctionSeries;
import com.lanvofen.jmaf.charts.study.FunctionStudy;

/**
 * Implement a binary operation between a DataSourceFieldPair and a double.
 */
final class DataSourceAndDouble implements Function {
    /**
     * The flag fixes where the DataSourceFieldPair sits in the argument list; getArgumentTypes,
     * invoke and the UnaryOp all read it, so one class serves both x - 2 and 2 - x.
     */
    public DataSourceAndDouble(String symbol, boolean dataSourceInTheFirstArgument, BinaryOp op) {
        m_Symbol = symbol;
        m_DataSourceInTheFirstArgument = dataSourceInTheFirstArgument;
        m_BinaryOp = op;
    }
    
    public final String getName() {
        return m_Symbol;
    }
    
    public final Class[] getArgumentTypes() {
        if (m_DataSourceInTheFirstArgument) {
            return new Class[] {DataSourceFieldPair.class, Double.class};
        } else {
            return new Class[] {Double.class, DataSourceFieldPair.class};
        }
    }
    
    public final boolean[] getDisposeFlags() {
        return new boolean[] {true, true};
    }
        
    public final Object invoke(Object[] args) {
        DataSourceFieldPair dsfp = (DataSourceFieldPair)
            args[m_DataSourceInTheFirstArgument ? 0 : 1];
        // The constant's index is always the opposite of the data source's index.
        final double number = ((Double) args[m_DataSourceInTheFirstArgument ? 1 : 0]).doubleValue();
        
        ChartDataSource cds = dsfp.getDataSource();
        String field = dsfp.getField();
    	TimeSeries series = cds.getTimeSeries();
    	TimeSeriesField ds_field = FieldResolver.findField(series, field);

        // The UnaryOp keeps the operand order of the source text: for '-' with number 5, a field
        // value v gives v - 5 when the data source comes first and 5 - v otherwise.
        UnaryOp op = new UnaryOp() {
            public final double apply(double arg) {
                if (DataSourceAndDouble.this.m_DataSourceInTheFirstArgument) {
                    return DataSourceAndDouble.this.m_BinaryOp.apply(arg, number);
                } else {
                    return DataSourceAndDouble.this.m_BinaryOp.apply(number, arg);                
                }
            }
        };
        
        UnaryOp inputSeriesOp = op;
        
        // Generate an ergonomic name
        ErgonomicName name = cds.getErgonomicName();
        // Whole numbers print without a decimal part: 3.0 gives "3" and 2.5 gives "2.5"; a value
        // beyond int range such as 1e10 fails the comparison after the cast and prints as
        // "1.0E10".
        String numberName = (int)number == number ?
            Integer.toString((int)number) : Double.toString(number);
        if (m_DataSourceInTheFirstArgument) {
            name = new CompoundErgonomicName(new Object[] {
                    name, field == null ? "" : "." + field, " " + m_Symbol + " ", numberName});
        } else {
            name = new CompoundErgonomicName(new Object[] {
                    numberName, " " + m_Symbol + " ", name, field == null ? "" : "." + field});
        }

        TimeSeries inputSeries[] = new TimeSeries[] {series};
    	TimeSeriesField inputFields[] = new TimeSeriesField[] {ds_field};
        // Default result function for a plain series; replaced below when the series already
        // carries a MyFunction.
        MyFunction resultop  = new FieldAccessor(0);
        if (series instanceof FunctionSeries) {
            FunctionSeries fs = (FunctionSeries)series;
            Object func = fs.getFunction();
            if (func instanceof MyFunction) {
                // Reuse the existing function and its input series.
                resultop = (MyFunction) func;
                
                TimeSeries fs_inputSeries[] = fs.getInputSeries();
                inputSeries = new TimeSeries[fs_inputSeries.length];
                for (int i = 0; i < fs_inputSeries.length; i++) {
                    // Inputs are cloned before the wrapping series is disposed below, and the new
                    // study is given the clones.
                    inputSeries[i] = (TimeSeries) (fs_inputSeries[i].clone());
                }
                inputFields = fs.getInputFields();
                
                series.dispose();
            }            
        }

        // The format definition and time zone offset come from the original data source, not from
        // the reused function series.
        return new FunctionStudy(inputSeries, inputFields,
                new UnaryOpFunction(inputSeriesOp, resultop, inputSeries.length), cds.getFormatDef(), 
        		name, cds.getTimeZoneOffset());
    }
    
    private String m_Symbol;
    private boolean m_DataSourceInTheFirstArgument;
    BinaryOp m_BinaryOp;
}
