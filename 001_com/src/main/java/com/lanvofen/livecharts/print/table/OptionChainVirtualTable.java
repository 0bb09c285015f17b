/*
 * Joins the call, strike and put tables into one virtual table, left to right in that order. Since
 * no part has a footer, hasFooter is false and getFooterHeight is 0.
 */
package com.lanvofen.livecharts.print.table;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Prints an option chain as one table: calls, strikes, puts.
 */
public final class OptionChainVirtualTable extends SideBySideVirtualTable {

    public OptionChainVirtualTable(JTable callTable, JTable strikeTable, JTable putTable) {
        super(new JTable[] {callTable, strikeTable, putTable});
    }

    /**
     * The option tables have no footers.
     */
    protected JTableHeader getFooterOf(JTable part) {
        return null;
    }
}
