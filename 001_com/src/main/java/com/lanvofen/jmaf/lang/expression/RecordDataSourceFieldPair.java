/*
 * Pairs a record data source with the field name written after a dot, which is null when none was
 * given. Disposing it passes the data source to ExpressionInterpreter.dispose.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.util.Disposable;

public class RecordDataSourceFieldPair implements Disposable {
    
    private RecordDataSource dataSource;
    private String field;
    
    public RecordDataSourceFieldPair(RecordDataSource dataSource, String field) {
        this.dataSource = dataSource;
        this.field = field;
    }
    
    public RecordDataSource getDataSource() {
        return dataSource;
    }
    
    public String getField() {
        return field;
    }
    
    public void dispose() {
        ExpressionInterpreter.dispose(dataSource);
    }
}
