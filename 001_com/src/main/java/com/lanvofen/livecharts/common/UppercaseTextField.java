/*
 * An LCTextField whose default model is an UpperCaseTextFieldDocument, so text inserted into it is
 * stored in upper case.
 */
package com.lanvofen.livecharts.common;

import javax.swing.text.Document;

public final class UppercaseTextField extends LCTextField {
  @Override
  protected final Document createDefaultModel() {
    return new UpperCaseTextFieldDocument();
  }

  public UppercaseTextField() {
    super();
  }

  public UppercaseTextField(String string) {
    super(string);
  }

  public UppercaseTextField(int i) {
    super(i);
  }

  public UppercaseTextField(String string, int i) {
    super(string, i);
  }
}
