/*
 * Holds a chart data source together with an optional field name; a null field means no field was
 * given.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.util.Disposable;

/**
 * Pair up a DataSource with a field accessor.
 */
public class DataSourceFieldPair implements Disposable {
    public DataSourceFieldPair(ChartDataSource dataSource, String field) {
        m_DataSource = dataSource;
        m_Field = field;
    }
    
    public ChartDataSource getDataSource() {
        return m_DataSource;
    }
    
    public String getField() {
        return m_Field;
    }

    /**
     * Only the data source is disposed, through ExpressionInterpreter.dispose; the field name
     * needs no cleanup.
     */
    public void dispose() {
        ExpressionInterpreter.dispose(m_DataSource);
    }

    private ChartDataSource m_DataSource;
    private String m_Field;
}
