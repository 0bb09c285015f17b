/*
 * Turns a stored yyyyMMdd date string into "dd MMM yyyy" text when editing starts, and turns the
 * typed text back into yyyyMMdd when editing stops. Both directions use the static formats and
 * parser of DateCellRenderer. Those formats are set only in that class's constructor, so a
 * DateCellRenderer must exist before either method runs.
 */
package org.raltatix.editors;

import java.awt.Component;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.raltatix.renderers.DateCellRenderer;

public class DateCellEditor extends DefaultCellEditor {
    public DateCellEditor() {
        super(new JTextField());
    }

    public Component getTableCellEditorComponent(final JTable table, Object val,
        final boolean isSelected, final int row, final int column) {
        if (val != null) {
            String value = (String) val;
            try {
                // The deprecated Date constructor counts years from 1900 and months from zero. For
                // example, "19701030" gives year 70, month 9 and day 30, which shows as "30 Oct
                // 1970". A short or non-numeric value throws, and the catch then leaves val as the
                // raw model text.
                int year = Integer.parseInt(value.substring(0, 4)) - 1900;
                final int month = Integer.parseInt(value.substring(4, 6)) - 1;
                final int day = Integer.parseInt(value.substring(6, 8));
                Date date = new Date(year, month, day);
                val = DateCellRenderer.viewFormat_.format(date);
            } catch (RuntimeException rte) {
            }
        }
        return super.getTableCellEditorComponent(table, val, isSelected, row,
            column);
    }

    public boolean stopCellEditing() {
        JTextField field = (JTextField) getComponent();
        String viewDate = field.getText();
        if (viewDate == null)
           return super.stopCellEditing();
        viewDate = viewDate.trim();
        Date date = DateCellRenderer.getDateFromView(viewDate);
        // If no accepted format matches, the typed text is kept as it is and editing still ends.
        if (date == null)
           return super.stopCellEditing();
        String modelDate = DateCellRenderer.modelFormat_.format(date);
        field.setText(modelDate);
        return super.stopCellEditing();
    }
}
