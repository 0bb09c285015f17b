/*
 * Registers as a binary operator between a record data source field and a double, with the record
 * on the left or right as set at construction. invoke resolves the field on the source's record
 * and wraps the BinaryOp in a unary op that fixes the scalar. It returns a new
 * RecordFunctionDataSource named like the written expression, using the source's format definition
 * and time zone. If the record is already a combinable function, its inputs are reused instead of
 * nesting.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.RecordFunction;
import com.lanvofen.jmaf.tuple.RecordFunctionDataSource;

final class RecordDataSourceAndDouble implements Function {
    
    private String name;
    private boolean recordOnLeft;
    BinaryOp op;
    
    public RecordDataSourceAndDouble(String name, boolean recordOnLeft, BinaryOp op) {
        this.name = name;
        this.recordOnLeft = recordOnLeft;
        this.op = op;
    }
    
    public String getName() {
        return name;
    }
    
    public Class[] getArgumentTypes() {
        if (recordOnLeft) {
            return new Class[] {RecordDataSourceFieldPair.class, Double.class};
        } else {
            return new Class[] {Double.class, RecordDataSourceFieldPair.class};
        }
    }
    
    public boolean[] getDisposeFlags() {
        return new boolean[] {true, true};
    }
    
    public Object invoke(Object[] params) {

        final RecordDataSourceFieldPair rdsfp = (RecordDataSourceFieldPair) params[recordOnLeft ? 0 : 1];
        final double value = ((Double) params[recordOnLeft ? 1 : 0]).doubleValue();

        RecordDataSource rhRDS = rdsfp.getDataSource();
        String fieldName = rdsfp.getField();
        ActiveRecord record = rhRDS.getRecord();
        ActiveField field = ActiveFieldResolver.resolve(record, fieldName);

        //Wrap the record with the scalar...
                    
        UnaryOp op = new UnaryOp() {
            // The local named op shadows the field, so the field's BinaryOp is reached through
            // RecordDataSourceAndDouble.this.
            public double apply(double arg) {return RecordDataSourceAndDouble.this.op.apply(arg, value);}
        };
        UnaryOp reverseOp = new UnaryOp() {
            public double apply(double arg) {return RecordDataSourceAndDouble.this.op.apply(value, arg);}
        };

        // With the scalar on the left, reverseOp keeps the operand order: for 10 - x it computes
        // 10 - arg, not arg - 10.
        if (!recordOnLeft) {
            op = reverseOp;
        }
        
        ErgonomicName rdsEN = rhRDS.getErgonomicName();
        // Integral values print without a fraction: 3.0 gives "3" and 2.5 gives "2.5". 1e10
        // overflows the int cast, fails the equality test and prints "1.0E10".
        String valueStr = ((int) value) == value ? Integer.toString((int) value) : Double.toString(value);
        // A null field adds no suffix, so the name shows only the source's own name.
        String myFieldStr = fieldName != null ? "." + fieldName : "";
        
        CompoundErgonomicName ren = new CompoundErgonomicName(
            recordOnLeft ? new Object[] {rdsEN, myFieldStr, " " + name + " ", valueStr} :
            	           new Object[] {valueStr, " " + name + " ",  rdsEN, myFieldStr}
        );
                                         
        ActiveRecord[] inputRecords = {record};
        ActiveField[] inputFields = {field};
        MyFunction inputFunction = new FieldAccessor(0);

        // A record that is itself a RecordFunction built on a MyFunction is flattened. Its input
        // records are cloned, its fields and function are reused, and the wrapping record is
        // disposed. The new op then applies on top of that function rather than on a nested
        // record.
        if (record instanceof RecordFunction) {
            RecordFunction rf = (RecordFunction) record;
            if (rf.getFunction() instanceof MyFunction) {
                rf.getFunction();
                ActiveRecord[] records = rf.getInputRecords();
                inputRecords = new ActiveRecord[records.length];
                for (int i = 0; i < records.length; i++) {
                    inputRecords[i] = (ActiveRecord) records[i].clone();
                }
                inputFields = rf.getInputFields();
                inputFunction = (MyFunction) rf.getFunction();
                record.dispose();
            }
        }
        
        final UnaryOp unaryOp = op;
        return new RecordFunctionDataSource(inputRecords, inputFields, 
            new UnaryOpFunction(unaryOp, inputFunction, inputRecords.length), rhRDS.getFormatDef(), ren,
            rhRDS.getTimeZoneOffset());
    }    
}
