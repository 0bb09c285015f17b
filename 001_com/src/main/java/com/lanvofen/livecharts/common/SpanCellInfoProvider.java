/*
 * Tells a table which column a cell's span starts at and how many columns it covers.
 */
package com.lanvofen.livecharts.common;

public interface SpanCellInfoProvider {
    public int getSpanStartColumn(int rowIndex, int columnIndex);

    public int getColumnSpan(int rowIndex, int columnIndex);
}
