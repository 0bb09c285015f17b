/*
 * Builds a FunctionStudy that applies an arithmetic operator between two data-source fields. Each
 * operand is resolved to its time series and field; an operand that is a FunctionSeries around a
 * MyFunction contributes its cloned inputs and its function instead of the wrapped series. The two
 * input lists are concatenated, the second operand's function is pointed past the first operand's
 * inputs, and a BinaryOpFunction combines both under one name and a merged format definition.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.FunctionSeries;
import com.lanvofen.jmaf.charts.study.FunctionStudy;
import com.lanvofen.jmaf.util.CompatibleLiveFormatDef;
import com.lanvofen.util.Debug;

/**
 * Perform a binary operation on two DataSourceFieldPairs.
 */
final class DataSourceBinary implements Function {
    public DataSourceBinary(String symbol, BinaryOp op) {
        m_Symbol = symbol;
        m_BinaryOp = op;
    }
    
    public final String getName() {
        return m_Symbol;
    }
    
    public final Class[] getArgumentTypes() {
        return new Class[] {DataSourceFieldPair.class, DataSourceFieldPair.class};
    }
    
    public final boolean[] getDisposeFlags() {
        return new boolean[] {true, true};
    }
    
    /**
     * Operands are handled in order: the first operand's input count must be final before the
     * second operand's accessor or offset is set.
     */
    public final Object invoke(Object[] args) {
        DataSourceFieldPair arg1 = (DataSourceFieldPair)args[0];
        DataSourceFieldPair arg2 = (DataSourceFieldPair)args[1];
        
        // Lookup the fields for the input series
        ChartDataSource cds = arg1.getDataSource();
        String field = arg1.getField();
    	TimeSeries series = cds.getTimeSeries();
    	TimeSeriesField ds_field = FieldResolver.findField(series, field);

        ChartDataSource cds2 = arg2.getDataSource();
        String field2 = arg2.getField();
    	TimeSeries series2 = cds2.getTimeSeries();
    	TimeSeriesField ds_field2 = FieldResolver.findField(series2, field2);

        // Generate an appropriate name for the series
    	ErgonomicName name1 = cds.getErgonomicName();
    	ErgonomicName name2 = cds2.getErgonomicName();
        // With A.close and B.open under '-', the name parts are A, ".close", " - ", B, ".open"; a
        // null field adds an empty part.
        ErgonomicName name = new CompoundErgonomicName(new Object[] 
                                                               {name1, field == null ? "" : "." + field,
                                                                " " + m_Symbol + " ",
                                                                name2, field2 == null ? "" : "." + field2
        });

        TimeSeries inputSeries[] = new TimeSeries[] {series};
    	TimeSeriesField inputFields[] = new TimeSeriesField[] {ds_field};
        // For a plain first operand the result reads input slot 0, which is where its series is
        // placed.
        MyFunction resultop1  = new FieldAccessor(0);
        if (series instanceof FunctionSeries) {
            FunctionSeries fs = (FunctionSeries)series;
            Object func = fs.getFunction();
            if (func instanceof MyFunction) {
                // Reuse the existing function and its input series.
                TimeSeries fs_inputSeries[] = fs.getInputSeries();
                inputSeries = new TimeSeries[fs_inputSeries.length];
                for (int i = 0; i < fs_inputSeries.length; i++) {
                    // Cloned before the wrapping series is disposed below; the new study is given
                    // the clones.
                    inputSeries[i] = (TimeSeries) (fs_inputSeries[i].clone());
                }
                inputFields = fs.getInputFields();
                resultop1  = (MyFunction)fs.getFunction();
                
                series.dispose();
            }            
        }
        
        // Series and field arrays must stay the same length, since both are concatenated slot by
        // slot further down.
        if (Debug.assertsEnabled) {
        	Debug.assertTrue(inputSeries.length == inputFields.length);
        }
        
        TimeSeries inputSeries2[] = new TimeSeries[] {series2};
    	TimeSeriesField inputFields2[] = new TimeSeriesField[] {ds_field2};
        // inputSeries.length is the slot where series2 lands in the combined array: with a first
        // operand of 2 inputs, this reads slot 2 of 3.
        MyFunction resultop2  = new FieldAccessor(inputSeries.length);
        if (series2 instanceof FunctionSeries) {
            FunctionSeries fs = (FunctionSeries)series2;
            Object func = fs.getFunction();
            if (func instanceof MyFunction) {
                // Reuse the existing function, shifted past the first operand's inputs.
                resultop2 = (MyFunction) func;
                	
                TimeSeries fs_inputSeries[] = fs.getInputSeries();
                inputSeries2 = new TimeSeries[fs_inputSeries.length];
                for (int i = 0; i < fs_inputSeries.length; i++) {
                    inputSeries2[i] = (TimeSeries) (fs_inputSeries[i].clone());
                }
                inputFields2 = fs.getInputFields();
                // This sets the offset on the reused function object itself, using the first
                // operand's final input count.
                resultop2.setInputOffset(inputSeries.length);
                
                series2.dispose();
            }            
        }
        
        if (Debug.assertsEnabled) {
        	Debug.assertTrue(inputSeries2.length == inputFields2.length);
        }

        // Consolidate all input/output series for the binary operation
        int totalSeriesLength = inputSeries.length + inputSeries2.length;
        // Combined order is the first operand's inputs, then the second's, matching the offset
        // given to the second operand's function.
        TimeSeries totalInputSeries[] = new TimeSeries[totalSeriesLength];
        System.arraycopy(inputSeries, 0, totalInputSeries, 0, inputSeries.length);
        System.arraycopy(inputSeries2, 0, totalInputSeries, inputSeries.length, inputSeries2.length);
        
        TimeSeriesField totalInputFields[] = new TimeSeriesField[inputFields.length+inputFields2.length];
        System.arraycopy(inputFields, 0, totalInputFields, 0, inputFields.length);
        System.arraycopy(inputFields2, 0, totalInputFields, inputFields.length, inputFields2.length);
        
        // Combine the two function ops
        FunctionStudy result = new FunctionStudy(totalInputSeries,
                totalInputFields,
                new BinaryOpFunction(m_BinaryOp, resultop1, resultop2, totalInputSeries.length),
        		new CompatibleLiveFormatDef(cds.getFormatDef(), cds2.getFormatDef()),
        		name, cds.getTimeZoneOffset());
        
        // The result carries only the first operand's time zone offset, while both format
        // definitions are merged in a CompatibleLiveFormatDef.
        return result;
    }
    
    private String m_Symbol;
    private BinaryOp m_BinaryOp;
}
