/*
 * Types text into a fresh AmountCellEditor, commits it and reads back the value. An M suffix in
 * either case multiplies by a thousand and MM by a million, exactly: 1.005M gives 1005. Text
 * without a suffix, or with no number before it, stays as typed.
 */
package org.raltatix.editors;

import static org.junit.Assert.assertEquals;

import javax.swing.JTextField;

import org.junit.Test;

public class AmountCellEditorTest {

    @Test
    public void suffixesMultiplyExactlyAndOtherTextStaysAsTyped() {
        assertEquals("1005", amount("1.005M"));
        assertEquals("2500", amount("2.5m"));
        assertEquals("2000000", amount("2MM"));
        assertEquals("1.005", amount("1.005"));
        assertEquals("xM", amount("xM"));
    }

    private static String amount(String typed) {
        AmountCellEditor editor = new AmountCellEditor();
        ((JTextField) editor.getComponent()).setText(typed);
        editor.stopCellEditing();
        return (String) editor.getCellEditorValue();
    }
}
