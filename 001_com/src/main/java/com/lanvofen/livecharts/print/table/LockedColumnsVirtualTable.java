/*
 * Feeds a LockedColumnsTableComponent's locked table and then its scroll table to the side-by-side
 * virtual table, so the locked columns print first. Each part's footer is the inner table's own
 * footer.
 */
package com.lanvofen.livecharts.print.table;

import com.lanvofen.livecharts.common.lockedcolumntable.LockedColumnsTableComponent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Prints a table with locked columns as one table: the locked part, then the scrolled part, each
 * with its header and footer.
 */
public final class LockedColumnsVirtualTable extends SideBySideVirtualTable {

    public LockedColumnsVirtualTable(LockedColumnsTableComponent component) {
        super(new JTable[] {component.getLockedTable(), component.getScrollTable()});
    }

    protected JTableHeader getFooterOf(JTable part) {
        // Every part given by the constructor is cast here; a part of any other class would throw
        // ClassCastException.
        return ((LockedColumnsTableComponent.LockedColumnsComponentInnerTable) part).getFooter();
    }
}
