package org.raltatix.editors;

import java.math.BigDecimal;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Multiplies the input by 1000 if it ends with M, or by 1000 000 if it ends with MM.
 */
public class AmountCellEditor extends DefaultCellEditor {
    public AmountCellEditor() {
        super(new JTextField());
    }

    public boolean stopCellEditing() {
        JTextField field_ = (JTextField) getComponent();
        String view = field_.getText();
        // Checked before the single-letter suffix because any text ending in "MM" also ends in
        // "M"; in the other order "2MM" would become 2000 instead of 2000000.
        if (view.endsWith("MM") || view.endsWith("mm")) {
            view = formatToken(view, 2, 1000000);
        } else if (view.endsWith("M") || view.endsWith("m")) {
            view = formatToken(view, 1, 1000);
        }
        field_.setText(view);
        return super.stopCellEditing();
    }

    private String formatToken(String view, int tokenLength, int multiple) {
        String numberpart = view.substring(0, view.length() - tokenLength);
        try {
            double value = Double.parseDouble(numberpart);
            // For example, "2.5M" gives "2500" and "1.005M" gives "1005", exact and with no
            // exponent.
            BigDecimal bd = BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(multiple));
            return bd.stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            // A prefix that does not parse leaves the text as typed.
            return view;
        }
    }
}
