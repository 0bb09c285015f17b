/*
 * Builds a demo grid of 100 rows and 10 columns, then shows it in a frame. Row 0 holds the column
 * titles and rows 1 to 9 hold sample data. Each column gets its own editor and renderer. All cell
 * values are strings, which the renderers parse only for display. Column 4 stays the product of
 * columns 2 and 3 through a model listener that recomputes it whenever either of those columns
 * changes.
 */
package org.raltatix.examples;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.raltatix.core.MyJTable;
import org.raltatix.editors.AmountCellEditor;
import org.raltatix.editors.DateCellEditor;
import org.raltatix.renderers.DateCellRenderer;
import org.raltatix.renderers.DoubleCellRenderer;
import org.raltatix.renderers.HeaderCellRenderer;

/**
 * Sample project in a class.
 */
public class TestApp {
    public TestApp() {
        int rowCount = 100;
        String[] colNames = { "Fruit Combo", "Date", "Double A", "Double B", "A*B (non-Edit)",
            "Amount" };
        final MyJTable dtable = new MyJTable(rowCount, 10);
        for (int i = 0; i < colNames.length; i++) {
            dtable.setValueAt(colNames[i], 0, i);
        }
        for (int i = 1; i < 10; i++) {
            dtable.setValueAt("pear", i, 0);
            // This is the model form yyyyMMdd, which the date editor and renderer convert to and
            // from the view form.
            dtable.setValueAt("19701030", i, 1);
            dtable.setValueAt(String.valueOf(i + 20), i, 2);
            dtable.setValueAt(String.valueOf(i + 28), i, 3);
            // For i = 1 this is 29 * 21 = 609, matching what the listener would compute from
            // columns 2 and 3.
            dtable.setValueAt(String.valueOf((i + 28) * (i + 20)), i, 4);
            dtable.setValueAt(String.valueOf(i * 100000), i, 5);
        }
        JComboBox combo = new JComboBox(new Object[] { "apple", "orange",
            "pear", "banana", "lemon" });
        combo.setEditable(false);
        DefaultCellEditor comboed = new DefaultCellEditor(combo);
        // A double click is needed to open the fruit drop-down.
        comboed.setClickCountToStart(2);
        dtable.setColumnEditorForColumn(0, 1, rowCount, comboed);
        dtable.setColumnEditorForColumn(1, 1, rowCount, new DateCellEditor());
        // Constructing this renderer sets the static date formats that DateCellEditor reads when
        // an edit starts.
        dtable.setColumnRendererForColumn(1, new DateCellRenderer());
        dtable.setColumnEditorForColumn(2, new DefaultCellEditor(new JTextField()));
        DoubleCellRenderer dcr = new DoubleCellRenderer(3);
        // This one renderer is shared by columns 2, 3 and 4, so the 0 to 100000 limits apply to
        // all three. A product above 100000 in column 4 shows OUT OF BOUNDS.
        dcr.setLimits(0, 100000);
        dtable.setColumnRendererForColumn(2, dcr);
        dtable.setColumnEditorForColumn(3, new DefaultCellEditor(new JTextField()));
        dtable.setColumnRendererForColumn(3, dcr);
        dtable.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent tme) {
                // Changes to any column other than 2 or 3 are ignored, including the write to
                // column 4 below.
                if (tme.getColumn() != 2 && tme.getColumn() != 3)
                    return;
                // Only the first row of the event is recomputed.
                String col2 = dtable.getValueAt(tme.getFirstRow(), 2);
                if (col2 == null)
                    col2 = "0";
                String col3 = dtable.getValueAt(tme.getFirstRow(), 3);
                if (col3 == null)
                    col3 = "0";
                try {
                    // An empty cell counts as 0. Text that does not parse as a number clears
                    // column 4 to null.
                    double col4 = Double.parseDouble(col2) * Double.parseDouble(col3);
                    dtable.setValueAt(String.valueOf(col4), tme.getFirstRow(), 4);
                } catch (NumberFormatException nfe) {
                    dtable.setValueAt(null, tme.getFirstRow(), 4);
                }
            }
        });
        dtable.setEditableColumn(4, false);
        dtable.setColumnRendererForColumn(4, dcr);
        // Zero decimal places, so 100000 shows as "100,000".
        DoubleCellRenderer dcr5 = new DoubleCellRenderer(0);
        dcr5.setBackground(new Color(140, 140, 190));
        dtable.setColumnRendererForColumn(5, dcr5);
        // Lets amounts be typed with an M or MM suffix, for example "2.5M" for 2500.
        dtable.setColumnEditorForColumn(5, new AmountCellEditor());
        // Row 0 uses the bold, centred header style for the titles.
        dtable.setColumnRendererForRow(0, new HeaderCellRenderer());
        JFrame f = new JFrame();
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(dtable, BorderLayout.CENTER);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.getContentPane().add(panel);
        f.setSize(700, 500);
        f.setVisible(true);
    }

    public static void main(String[] args) throws Exception {
        // This look and feel class must be present at run time. If it is not, the exception passes
        // out of main.
        UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        new TestApp();
    }
}
