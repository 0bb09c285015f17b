/*
 * Tests MyJTable through the key actions in its MainTable's action map and through
 * MyJTableValidator. The first test copies a two-cell selection, pastes it at row 2 with column 2
 * set read-only, and then deletes. The second test puts dates in column 1 and checks which cell is
 * invalid, which row is incomplete and which row is empty, then corrects the data and checks
 * again.
 */
package org.raltatix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.JScrollPane;

import org.junit.Test;
import org.raltatix.renderers.DateCellRenderer;

public class MyJTableTest {

    @Test
    public void copyPasteAndDeleteThroughTheKeyActions() {
        MyJTable table = new MyJTable(4, 3);
        table.setValueAt("a", 0, 0);
        table.setValueAt("b", 0, 1);
        table.setEditableColumn(2, false);
        MainTable main = mainTable(table);
        main.changeSelection(0, 0, false, false);
        // Selects 0,0 and then extends to 0,1, so the copy takes "a" and "b" from one row.
        main.changeSelection(0, 1, false, true);
        main.getActionMap().get("copyAction").actionPerformed(null);
        main.changeSelection(2, 1, false, false);
        // Pasting with only 2,1 selected fills to the right from there: "a" lands in 2,1, and "b"
        // would land in 2,2.
        main.getActionMap().get("pasteAction").actionPerformed(null);
        assertEquals("a", table.getValueAt(2, 1));
        // Column 2 is not editable, so "b" is skipped there.
        assertNull(table.getValueAt(2, 2));
        // Delete clears the selected cell 2,1.
        main.getActionMap().get("deleteAction").actionPerformed(null);
        assertNull(table.getValueAt(2, 1));
    }

    @Test
    public void validatorFindsInvalidIncompleteAndEmptyRows() {
        MyJTable table = new MyJTable(3, 3);
        // The date renderer on column 1 is what lets the validator treat 31/02/85 as invalid.
        table.setColumnRendererForColumn(1, new DateCellRenderer());
        String[][] rows = {{"a", "01/01/80", ""}, {"b", "31/02/85", null}, {"", null, ""}};
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                table.setValueAt(rows[i][j], i, j);
            }
        }
        // 1,1 holds 31/02/85, a day that does not exist; row 0's 01/01/80 passes.
        MyJTableValidator.TableCell invalid = MyJTableValidator.getFirstInvalidTableCell(table);
        assertEquals(1, invalid.row);
        assertEquals(1, invalid.col);
        // Only null is blank for the whole-row check; for chosen columns "" is blank too.
        assertEquals(1, MyJTableValidator.getFirstIncompleteRow(table));
        // With only columns 0 and 2 checked, row 0 is incomplete because its column 2 is "".
        assertEquals(0, MyJTableValidator.getFirstIncompleteRow(table, new int[] {0, 2}));
        // Row 2 holds only "" and null, so it is empty; row 1 holds "b", so it is not.
        assertTrue(MyJTableValidator.isEmptyRow(table, 2));
        assertFalse(MyJTableValidator.isEmptyRow(table, 1));

        // 01-01-80 is another accepted date form, so after this no cell is invalid.
        table.setValueAt("01-01-80", 1, 1);
        table.setValueAt("c", 1, 2);
        table.setValueAt("x", 0, 2);
        assertNull(MyJTableValidator.getFirstInvalidTableCell(table));
        // Only row 2 still has a null, in column 1, so the whole-row check now stops there; -1
        // means no row was found.
        assertEquals(2, MyJTableValidator.getFirstIncompleteRow(table));
        assertEquals(-1, MyJTableValidator.getFirstIncompleteRow(table, new int[] {0, 2}));
    }

    /**
     * Every direct child of MyJTable is cast to JScrollPane; the child whose view is a MainTable
     * is returned.
     */
    private static MainTable mainTable(MyJTable table) {
        for (Component child : table.getComponents()) {
            Component view = ((JScrollPane) child).getViewport().getView();
            if (view instanceof MainTable) {
                return (MainTable) view;
            }
        }
        throw new AssertionError("no main table");
    }
}
