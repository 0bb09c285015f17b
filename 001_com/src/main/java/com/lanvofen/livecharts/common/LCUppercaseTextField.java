package com.lanvofen.livecharts.common;

import javax.swing.text.Document;

/**
 * Text field that converts all input characters to uppercase.
 */
public final class LCUppercaseTextField extends LCTextField {

    public LCUppercaseTextField(int col) {
        super(col);
    }

    public LCUppercaseTextField() {
        super();
    }

    public LCUppercaseTextField(String text, int column) {
        super(text, column);
    }

    public LCUppercaseTextField(String text) {
        super(text);
    }

    /**
     * Uses a document that converts input to upper case.
     */
    protected final Document createDefaultModel() {
        // JTextField's constructors call createDefaultModel, so every constructor here gets the
        // uppercase document. A later setDocument call would replace it.
        return new UpperCaseDocument();
    }
}
