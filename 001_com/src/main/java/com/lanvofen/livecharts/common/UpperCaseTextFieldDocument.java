/*
 * A PlainDocument that always uppercases inserted text one char at a time and ignores null
 * inserts. It is the model used by UppercaseTextField.
 */
package com.lanvofen.livecharts.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

final class UpperCaseTextFieldDocument extends PlainDocument {
  @Override
  public final void insertString(int offset, String string, AttributeSet attributeSet)
      throws BadLocationException {
    if (string == null) {
      return;
    } else {
      // Char-by-char mapping keeps the inserted length equal to the input length.
      char[] data = string.toCharArray();

      for (int i = 0; i < data.length; i++) {
        data[i] = Character.toUpperCase(data[i]);
      }

      super.insertString(offset, new String(data), attributeSet);
    }
  }
}
