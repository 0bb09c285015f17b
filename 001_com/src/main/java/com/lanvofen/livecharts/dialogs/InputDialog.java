/*
 * Shows a one-line text prompt with OK and Cancel buttons. The prompt has a label carrying the
 * message and an optional icon, and a text field pre-filled with the default value. Confirming
 * trims the text and passes it to validate. Accepted text is stored, the dialog hides and
 * onTextEntered receives it; rejected text keeps the dialog open with focus back in the field.
 * Callers open it through showIt or getValue and read the stored value once setVisible(true)
 * returns.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public abstract class InputDialog extends CommonDialog {

   private String value = null;
   private LCTextField inputField;

   public InputDialog(String title, String msg, String defaultValue, int maxchar) {
      this(title, msg, defaultValue, maxchar, null);
   }

   public InputDialog(String title, String msg, String defaultValue, int maxchar, int maxLength) {
      this(title, msg, defaultValue, maxchar, null, maxLength);
   }

   public InputDialog(String title, String msg, String defaultValue, int maxchar, Icon old) {
      // Without an explicit limit the field holds at most 50 characters; a maxLength of zero or
      // less sets no limit at all.
      this(title, msg, defaultValue, maxchar, old, 50);
   }

   public InputDialog(String title, String msg, String defaultValue, int maxchar, Icon old, int maxLength) {
      super(title);
      Container cntr = getContentPane();
      cntr.setLayout(new BorderLayout());
      JPanel panel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
      panel.setBorder(new EmptyBorder(10, 10, 10, 10));
      LCLabel label = new LCLabel(msg);
      label.setIcon(old);
      this.inputField = new LCTextField(maxchar);
      this.inputField.selectAll();
      if (maxLength > 0)
         this.inputField.setDocument(new PlainDocument() {

            // cuts inserted text so the document never exceeds maxLength characters
            @Override
            public final void insertString(int offs, String str, AttributeSet attrs) throws BadLocationException {
               // Cuts the incoming text to the room that is left: with maxLength 50 and 48
               // characters present, pasting five characters inserts only the first two.
               if (this.getLength() + str.length() > maxLength)
                  str = str.substring(0, maxLength - this.getLength());
               super.insertString(offs, str, attrs);
            }
         });
      // The default text goes in after the length-limited document is installed, so it is cut to
      // the limit too. Selecting it afterwards lets the first keystroke replace it.
      this.inputField.setText(defaultValue);
      this.inputField.selectAll();
      panel.add(label, "West");
      panel.add(this.inputField, "Center");
      cntr.add(panel, "Center");
      panel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
      panel.add(this.createOkButton());
      panel.add(this.createCancelButton());
      cntr.add(panel, "South");
      this.pack();
   }

   @Override
   protected final void onCancel() {
      // Clearing the value makes showIt report CANCEL_OPTION even if an earlier confirm had stored
      // text.
      this.value = null;
      super.onCancel();
   }

   @Override
   protected final void onConfirm() {
      String value = this.inputField.getText();
      if (value != null)
         value = value.trim();
      // Validation sees the trimmed text, so a field holding only spaces counts as empty under the
      // default rule.
      if (this.validate(value)) {
         this.value = value;
         this.setVisible(false);
         onTextEntered(value);
      } else {
         this.value = null;
         this.inputField.requestFocus();
      }
   }

   /**
    * Whether the entered text is accepted; by default any text that is not blank.
    */
   protected boolean validate(String value) {
      return !CommonUtils.isEmpty(value);
   }

   /**
    * Told the accepted text when the dialog is confirmed.
    */
   protected void onTextEntered(String text) {
   }

   protected final void showError(String msg) {
      // An empty message falls back to the localized generic invalid-input text.
      GuiUtil.showErrorDialog(this, CommonUtils.isEmpty((Object) msg) ? DialogMessages.getString("invalideinput") : msg);
   }

   public static final int OK_OPTION = 0;
   public static final int CANCEL_OPTION = 1;

   /**
    * Shows the dialog until it closes: OK_OPTION when a text was accepted, else CANCEL_OPTION.
    */
   public int showIt() {
      this.setVisible(true);
      // A null value, whether from cancel or from rejected input, maps to CANCEL_OPTION.
      return this.value == null ? CANCEL_OPTION : OK_OPTION;
   }

   /**
    * The accepted text, or null.
    */
   public String getInput() {
      return this.value;
   }

   /**
    * Shows the dialog and then returns the accepted text, or null when it was cancelled.
    */
   public String getValue() {
      this.setVisible(true);
      return this.value;
   }
}
