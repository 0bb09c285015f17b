/*
 * Asks for a username and password, pre-filled from the constructor arguments, with OK and Cancel
 * buttons. getCredentials centres the dialog and shows it. OK stores the two fields as a
 * name/value pair and hides the dialog, and getCredentials then returns that pair.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPasswordField;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.StringNameValuePair;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class LoginDialog extends CommonDialog {

   private LCTextField usernameField;
   private LCPasswordField passwordField;
   private StringNameValuePair credentials;

   public LoginDialog(String title, String username, String password) {
      super(title);
      // Only onConfirm sets this, so it stays null unless OK has been pressed.
      this.credentials = null;
      GridPanel panel = new GridPanel();
      panel.setBorder(new EmptyBorder(5, 5, 5, 5));
      this.usernameField = new LCTextField(username, 20);
      this.passwordField = new LCPasswordField(password, 20);
      panel.addComponentRowAligned(null, new Component[]{new LCLabel("Username:")}, 0, 0, 1, 1, 0);
      panel.addComponentRowAligned(null, new Component[]{this.usernameField}, 1, 0, 1, 1, 0);
      panel.addComponentRowAligned(null, new Component[]{new LCLabel("Password:")}, 0, 1, 1, 1, 0);
      panel.addComponentRowAligned(null, new Component[]{this.passwordField}, 1, 1, 1, 1, 0);
      Container cntr = this.getContentPane();
      cntr.setLayout(new BorderLayout());
      cntr.add(panel, "Center");
      JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
      buttonPanel.add(this.createOkButton());
      buttonPanel.add(this.createCancelButton());
      cntr.add(buttonPanel, "South");
      this.pack();
   }

   @Override
   protected final void onConfirm() {
      // The password's character array becomes a String, paired with the username exactly as typed
      // and with no trimming.
      this.credentials = new StringNameValuePair(this.usernameField.getText(), new String(this.passwordField.getPassword()));
      this.setVisible(false);
   }

   public final StringNameValuePair getCredentials() {
      // Centres on the window that contains the main component before showing.
      GuiUtil.centerComponentOn(this, GuiUtil.getParentWindow(GuiUtil.getMainComponent()));
      this.setVisible(true);
      this.usernameField.requestFocus();
      this.usernameField.selectAll();
      return this.credentials;
   }
}
