package com.lanvofen.livecharts.chart;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Exposes visible columns only; view column n reads stored index visibleColumnIndexes[n] of each
 * row.
 */
final class ChartDataTable$ChartDataTableModel extends AbstractTableModel {
    private ChartDataTable table;

    ChartDataTable$ChartDataTableModel(ChartDataTable table) {
        this.table = table;
    }

    public final int getRowCount() {
        return this.table.rows.size();
    }

    public final int getColumnCount() {
        return this.table.visibleColumnIndexes.size();
    }

    @Override
    public final String getColumnName(int colNo) {
        ChartDataTableColumn col = (ChartDataTableColumn)table.columns.get((Integer)this.table.visibleColumnIndexes.get(colNo));
        return col.toString();
    }

    public final Object getValueAt(int rowNo, int colNo) {
        return ((List)this.table.rows.get(rowNo)).get((Integer)this.table.visibleColumnIndexes.get(colNo));
    }
}
