/*
 * Opens the TestApp example on the event thread and edits cells of its MainTable as a user would:
 * the editor is started, its text field set, and the edit committed. It checks that changing row
 * 1, column 2 to 30 gives the product 870.0 in column 4, that 1.5MM in column 5 becomes 1500000,
 * and that 01/01/80 in column 1 is stored as 19800101.
 */
package org.raltatix.examples;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.raltatix.core.MainTable;
import org.raltatix.core.MyJTable;

public class TestAppTest {

    @Test
    public void editsRecomputeTheProductAndNormaliseAmountsAndDates() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            new TestApp();
            Frame[] frames = Frame.getFrames();
            // TestApp's window is taken to be the last frame that getFrames returns.
            Frame frame = frames[frames.length - 1];
            try {
                MyJTable table = find(frame, MyJTable.class);
                MainTable main = find(table, MainTable.class);
                edit(main, 1, 2, "30");
                assertEquals("870.0", table.getValueAt(1, 4));
                edit(main, 1, 5, "1.5MM");
                assertEquals("1500000", table.getValueAt(1, 5));
                edit(main, 1, 1, "01/01/80");
                assertEquals("19800101", table.getValueAt(1, 1));
            } finally {
                // Disposed in finally, so a failing check does not leave the window open.
                frame.dispose();
            }
        });
    }

    /** Types into the cell's editor and commits, as a user does. */
    private static void edit(MainTable main, int row, int col, String typed) {
        // The editor component must be a JTextField; stopCellEditing writes the typed text into
        // the table through the editor.
        main.editCellAt(row, col);
        ((JTextField) main.getEditorComponent()).setText(typed);
        main.getCellEditor().stopCellEditing();
    }

    /**
     * Depth-first search that returns the first component of the type, checking each child before
     * its descendants; null when there is none.
     */
    private static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
