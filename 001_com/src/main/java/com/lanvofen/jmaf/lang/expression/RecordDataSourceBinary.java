/*
 * Registers as a binary operator between two record data source fields and builds one
 * RecordFunctionDataSource from them. Each side is either a plain record read through a
 * FieldAccessor or, if it is already a combinable function, its flattened inputs. The left inputs
 * come first in the merged arrays, and the right side's function is shifted to start after them.
 * The result is named "left.field op right.field", uses a format definition compatible with both
 * sides and takes the left side's time zone.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.RecordFunction;
import com.lanvofen.jmaf.tuple.RecordFunctionDataSource;
import com.lanvofen.jmaf.util.CompatibleLiveFormatDef;
import com.lanvofen.util.Debug;

final class RecordDataSourceBinary implements Function {
    
    private String operatorSymbol;
    private BinaryOp op;
    
    public RecordDataSourceBinary(String operatorSymbol, BinaryOp op) {
        this.operatorSymbol = operatorSymbol;
        this.op = op;
    }
    
    public String getName() {
        return operatorSymbol;
    }
    
    public Class[] getArgumentTypes() {
        return new Class[] {RecordDataSourceFieldPair.class, RecordDataSourceFieldPair.class};
    }
    
    public boolean[] getDisposeFlags() {
        return new boolean[] {true, true};
    }
    
    public Object invoke(Object[] params) {
        
        RecordDataSourceFieldPair lhdsfp = (RecordDataSourceFieldPair) params[0];
        RecordDataSourceFieldPair rhdsfp = (RecordDataSourceFieldPair) params[1];

        RecordDataSource lhRDS = lhdsfp.getDataSource();
        String lhsField = lhdsfp.getField();
        ActiveRecord lhsRecord = lhRDS.getRecord();
        ActiveField lhsActiveField = ActiveFieldResolver.resolve(lhsRecord, lhsField);

        RecordDataSource rhRDS = rhdsfp.getDataSource();
        String rhsField = rhdsfp.getField();
        ActiveRecord rhsRecord = rhRDS.getRecord();
        ActiveField rhsActiveField = ActiveFieldResolver.resolve(rhsRecord, rhsField);

        //Resolve the resulting ErgonomicName...
        
        ErgonomicName lrdsEN = lhRDS.getErgonomicName();
        ErgonomicName rrdsEN = rhRDS.getErgonomicName();
        
        // A null field adds no suffix, so that side's name shows only the source's name.
        String lMyFieldStr = lhsField != null ? "." + lhsField : "";
        String rMyFieldStr = rhsField != null ? "." + rhsField : "";

        CompoundErgonomicName ren = new CompoundErgonomicName(new Object[] {lrdsEN, lMyFieldStr, " " + operatorSymbol + " ", rrdsEN, rMyFieldStr});

        ActiveRecord[] inputRecords = {lhsRecord};
        ActiveField[] inputFields = {lhsActiveField};
        MyFunction inputFunction = new FieldAccessor(0);

        // A left record that is a RecordFunction built on a MyFunction is flattened. Its input
        // records are cloned, its fields and function are reused, and the wrapping record is
        // disposed.
        if (lhsRecord instanceof RecordFunction) {
            RecordFunction rf = (RecordFunction) lhsRecord;
            if (rf.getFunction() instanceof MyFunction) {
                ActiveRecord[] records = rf.getInputRecords();
                inputRecords = new ActiveRecord[records.length];
                for (int i = 0; i < records.length; i++) {
                    inputRecords[i] = (ActiveRecord) records[i].clone();
                }
                inputFields = rf.getInputFields();
                inputFunction = (MyFunction) rf.getFunction();
                lhsRecord.dispose();
            }
        }
        
        // Each input record needs a matching field at the same index.
        if (Debug.assertsEnabled) {
            Debug.assertTrue(inputRecords.length == inputFields.length);
        }
        
        ActiveRecord[] rightRecords = {rhsRecord};
        ActiveField[] rightFields = {rhsActiveField};
        // The right side's inputs follow the left ones, so its accessor index is the left input
        // count. With two left inputs, a plain right record is read at index 2.
        MyFunction rightFunction = new FieldAccessor(inputRecords.length);

        if (rhsRecord instanceof RecordFunction) {
            RecordFunction rf = (RecordFunction) rhsRecord;
            if (rf.getFunction() instanceof MyFunction) {
                ActiveRecord[] records = rf.getInputRecords();
                rightRecords = new ActiveRecord[records.length];
                for (int i = 0; i < records.length; i++) {
                    rightRecords[i] = (ActiveRecord) records[i].clone();
                }
                rightFields = rf.getInputFields();
                rightFunction = (MyFunction) rf.getFunction();
                // The reused right function is shifted in place to read from the offset after the
                // left inputs. This is why the left side must be flattened first.
                rightFunction.setInputOffset(inputRecords.length);
                rhsRecord.dispose();
            }
        }
    
        if (Debug.assertsEnabled) {
            Debug.assertTrue(rightRecords.length == rightFields.length);
        }
        
        // Left inputs come before right inputs, in the order the offsets above assume; for
        // example, left [a, b] and right [c] merge to [a, b, c].
        ActiveRecord[] mergedRecords = new ActiveRecord[inputRecords.length + rightRecords.length];
        System.arraycopy(inputRecords, 0, mergedRecords, 0, inputRecords.length);
        System.arraycopy(rightRecords, 0, mergedRecords, inputRecords.length, rightRecords.length);
        ActiveField[] mergedFields = new ActiveField[inputFields.length + rightFields.length];
        System.arraycopy(inputFields, 0, mergedFields, 0, inputFields.length);
        System.arraycopy(rightFields, 0, mergedFields, inputFields.length, rightFields.length);
        
        return new RecordFunctionDataSource(
            mergedRecords, 
            mergedFields, 
            new BinaryOpFunction(op, inputFunction, rightFunction, mergedRecords.length),
            new CompatibleLiveFormatDef(lhRDS.getFormatDef(), rhRDS.getFormatDef()),
            ren,
            lhRDS.getTimeZoneOffset()
        );
    }
}
