/*
 * Stores the LockedColumnsTableComponent given at construction, never reassigned, for subclasses
 * to query while rendering; it adds no drawing of its own.
 */
package com.lanvofen.livecharts.common.lockedcolumntable;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer for both parts of a LockedColumnsTableComponent; subclasses colour the cells and
 * ask the component which part a table is.
 */
public class LockedColumnTableCellRenderer extends DefaultTableCellRenderer {

    protected final LockedColumnsTableComponent tableComponent;

    public LockedColumnTableCellRenderer(LockedColumnsTableComponent tableComponent) {
        this.tableComponent = tableComponent;
    }
}
