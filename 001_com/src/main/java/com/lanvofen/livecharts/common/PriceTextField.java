package com.lanvofen.livecharts.common;

import com.lanvofen.util.common.CommonUtils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Numeric field capped at intLength characters before the point and decLength after. The defaults
 * are 6 and 4, with 10 columns.
 */
public class PriceTextField extends LCTextField {
    public PriceTextField() {
        this("", 10, 6, 4);
    }

    public PriceTextField(int n) {
        this("", n, 6, 4);
    }

    public PriceTextField(String s) {
        this(s, 10, 6, 4);
    }

    public PriceTextField(String s, int n, final int intLength, final int decLength) {
        super(n);

        setDocument(new PlainDocument() {
            // Overriding insertString to restrict numeric input
            public final void insertString(int pos, String str, AttributeSet set) throws BadLocationException {
                // We need to add the parameters to the existing string to
                // check for valid input.
                StringBuffer buf = new StringBuffer(PriceTextField.this.getText());
                // The whole resulting text is checked, not just the piece being inserted. With
                // 6/4, "123456" plus "7" gives 7 integer characters and is refused.
                buf.insert(pos, str);
                if (!isAcceptable(buf.toString())) {
                    // A refused insert, including a whole paste, is silently dropped rather than
                    // raising an error.
                    str = "";
                }

                super.insertString(pos, str, set);
            }

            public final void remove(int pos, int n) throws BadLocationException {
                StringBuffer buf = new StringBuffer(PriceTextField.this.getText());
                // A delete that would leave invalid text is ignored. Removing "." from
                // "123456.1234" would leave 10 integer digits, so it is kept.
                buf.delete(pos, pos + n);
                if (isAcceptable(buf.toString()))
                    super.remove(pos, n);
            }

            private boolean isAcceptable(String val) {
                // Empty text and a lone "." pass, so typing can start. A leading "-" counts toward
                // the integer limit.
                if (!".".equals(val) && ( val.length() > 0 && !CommonUtils.isDouble((Object) val))) {
                    return false;
                }
                // Reject trailing type suffixes such as "d" or "f"
                if (val.toLowerCase().endsWith("d") || val.toLowerCase().endsWith("f"))
                    return false;

                // Make sure that we don't allow too many digits before
                // or after the decimal point.
                int decIndex = val.indexOf(".");
                int before = 0;
                int after = 0;

                if (decIndex >= 0) {
                    before = decIndex;
                    after = val.length() - decIndex - 1;
                }
                else {
                    before = val.length();
                }

                boolean isOK = before <= intLength && after <= decLength;
                return isOK;
            }
        });

        // This goes through the filtered document, so an initial value over the limits ends up
        // empty.
        this.setText(s);
    }

    /**
     * Same as clearError.
     */
    public final void resetError() {
        clearError();
    }
}
