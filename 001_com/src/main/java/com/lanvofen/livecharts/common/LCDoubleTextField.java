/*
 * Restricts a text field to text that parses as a double within optional bounds. A PlainDocument
 * subclass builds the text that each insert or removal would produce and drops the edit when
 * isValidInput rejects it. getValue parses the text, with the constructor value as the fallback.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.jmaf.util.Price;
import com.lanvofen.util.common.CommonUtils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public final class LCDoubleTextField extends LCTextField {

    private double v;

    public LCDoubleTextField() {
        this(Double.NaN, Double.NaN, Double.NaN);
    }

    public LCDoubleTextField(final double value) {
        this(value, Double.NaN, Double.NaN);
    }

    public LCDoubleTextField(final double value, final double min, final double max) {
        this.v = value;
        setDocument(new PlainDocument() {
            // An invalid insert goes ahead with an empty string, so the text stays unchanged.
            public final void insertString(final int offs, String str, final AttributeSet a) throws BadLocationException {
                StringBuffer sb = new StringBuffer(LCDoubleTextField.this.getText());
                sb.insert(offs, str);
                String action = sb.toString();

                boolean valid = isValidInput(action);

                if (!valid) {
                    str = "";
                }
                super.insertString(offs, str, a);
            }

            public final void remove(final int offs, final int len) throws BadLocationException {
                StringBuffer sb = new StringBuffer(LCDoubleTextField.this.getText());
                sb.delete(offs, offs + len);
                String action = sb.toString();

                boolean valid = isValidInput(action);

                if (valid) {
                    super.remove(offs, len);
                }
            }

            private boolean isValidInput(final String action) {
                // Empty text and a lone '.' pass, so the user can clear the field or start with a
                // decimal point.
                if (!".".equals(action)) {
                    if (action.length() > 0) {
                        if (!CommonUtils.isDouble((Object) action)) {
                            return false;
                        }
                    }
                }

                if (CommonUtils.isDouble((Object) action)) {
                    double aVal = CommonUtils.toDouble(action, 0.0);
                    // Bounds apply only when Price.isValid accepts them; with max 100, typing 1,
                    // 5, 0 stops at '15' because 150 is over the bound.
                    if (Price.isValid(min) && min > aVal) {
                        return false;
                    }

                    if (Price.isValid(max) && max < aVal) {
                        return false;
                    }
                }
                return true;
            }
        });

        setText(Price.isValid(value) ? String.valueOf(value) : "");

        // The width fits the printed max plus 5, so 100.0 gives 10 columns; otherwise it is 12.
        setColumns(Price.isValid(max) ? String.valueOf(max).length() + 5 : 12);
    }

    public final double getValue() {
        return CommonUtils.toDouble(getText(), v);
    }
}
