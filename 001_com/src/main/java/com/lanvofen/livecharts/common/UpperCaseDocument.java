/*
 * A PlainDocument that uppercases inserted text while convert is true. Null inserts are ignored.
 * Turning convert off or on affects only later inserts; text already in the document is left as it
 * is.
 */
package com.lanvofen.livecharts.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public final class UpperCaseDocument extends PlainDocument {
  private boolean convert = true;

  @Override
  public final void insertString(int offset, String string, AttributeSet attributeSet)
      throws BadLocationException {
    if (string == null) {
      return;
    } else {
      String internalString = string;

      if (convert) {
        char[] data = string.toCharArray();

        // Maps one char to one char, so the length and the caller's offset still match.
        for (int i = 0; i < data.length; i++) {
          data[i] = Character.toUpperCase(data[i]);
        }

        internalString = new String(data);
      }

      super.insertString(offset, internalString, attributeSet);
    }
  }

  public final boolean isConvert() {
    return convert;
  }

  public final void setConvert(boolean convert) {
    this.convert = convert;
  }
}
