/*
 * Lays out the unlock form for LockScreenManager: a logo, a user name field fixed to the session's
 * last user name, and a password field with a caps-lock indicator. Both field documents report
 * edits back to the manager, which re-evaluates the Unlock action and message. Enter in the
 * password field goes through the manager's shared key listener, and the manager reads values
 * through the trimmed getters and toggles editing through setPasswordEditable.
 */
package com.peltalor.generalgui.ui.lockscreen;

import com.peltalor.generalgui.ui.comp.LogoPanel;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.swingext.FormTextField;
import com.peltalor.swingext.PasswordField;
import com.peltalor.util.CapsLockControl;
import com.peltalor.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class UnlockPanel extends JPanel implements DocumentListener {
	private static ResourceBundle bundle=ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
    // This shows the logo and the user name and password fields.
    protected LockScreenManager lockScreen;

    protected FormTextField userNameField;
    protected PasswordField passwordField;

    UnlockPanel(LockScreenManager lockScreenManagerInstance) {
        lockScreen = lockScreenManagerInstance;
        // buildLayout must run first because it creates the fields. The prefill then fires
        // insertUpdate before the manager has built its message label, and updateMessage's null
        // check covers that.
        buildLayout();
        userNameField.setText(SessionContext.getInstance().getSession().getLastUserName());
        // Read-only, so only the password can be typed.
        userNameField.setEditable(false);
    }

    public String getUserName() {
        return userNameField.getText().trim();
    }

    public String getPassword() {
        // Trimmed, so leading and trailing spaces in a password are dropped before authentication.
        return new String(passwordField.getPassword()).trim();
    }

    protected void buildLayout() {
        LogoPanel logoPanel = new LogoPanel();

        setBorder(BorderFactory.createEmptyBorder(8, 4, 4, 4));
        // Two columns: the logo spans both in row 0, labels sit right-aligned in column 0 and
        // fields in column 1 for rows 2 and 3, and weighted empty rows above and below take the
        // spare height.
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // Row 0 - logo
        c.gridx = 0;
        c.gridy = 0;
        JPanel pnl = new JPanel();
        pnl.add(logoPanel);
        c.gridwidth = 2;
        c.weightx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(pnl, c);
        c.gridwidth = 1;
        c.gridy++;
        c.weighty = 1;
        // Row 1 - spacers
        c.weightx = 0;
        c.insets = new Insets(0, 0, 0, 0);
        // An empty anonymous component serves as a vertical filler because weighty is 1.
        add(new JComponent() {
        }, c);

        c.weightx = 0;
        c.gridx = 1;
        add(new JComponent() {
        }, c);
        // Rows 2 and 3 - username and password labels
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(3, 3, 3, 3);

        add(new JLabel(bundle.getString("UserName"), SwingConstants.RIGHT), c);
        c.gridy++;
        JLabel passwordLabel = new JLabel(bundle.getString("Password"), SwingConstants.RIGHT);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new CapsLockControl(), BorderLayout.WEST);
        panel.add(passwordLabel, BorderLayout.EAST);
        add(panel, c);
        c.gridy++;
        // Rows 2 and 3 - fields
        c.gridx = 1;
        c.gridy = 2;
        c.weightx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        userNameField = new FormTextField();
        if (Utils.isLargeFontEnabled())
            userNameField.setFont(userNameField.getFont().deriveFont(Font.BOLD));
        add(userNameField, c);
        c.gridy++;
        passwordField = new PasswordField();
        passwordField.setFont(userNameField.getFont());
        // Enter in this field reaches the manager's performUnlock through the shared listener.
        passwordField.addKeyListener(lockScreen.getEnterKeyListener());
        add(passwordField, c);

        c.gridy++;
        c.gridx = 0;
        c.weighty = 1;
        c.weightx = 0;
        c.insets = new Insets(0, 0, 0, 0);
        add(new JComponent() {
        }, c);
        c.gridx = 1;
        c.weightx = 0;
        add(new JComponent() {
        }, c);
        userNameField.getDocument().addDocumentListener(this);
        passwordField.getDocument().addDocumentListener(this);
    }

    /**
     * Checks if the passwordField has value entered
     * 
     * @return boolean of checked password
     */
    public boolean hasPassword() {
        // An empty array means no password, while a null array counts as entered.
        char[] chars = passwordField.getPassword();
        if (chars != null) {
            if (chars.length == 0)
                return false;
            else
                return true;
        }
        return true;

    }

    /**
     * sets the Password filed to be either Editable or not.
     * 
     */
    public void setPasswordEditable(boolean editable) {
        passwordField.setEditable(editable);
    }

    /**
     * gets the component for the passwordField
     * 
     * @return the password field
     */
    public Component getPasswordField() {
        return passwordField;
    }

    /*
     * Updates the lock screen message and unlock state.
     */
    public void insertUpdate(DocumentEvent evt) {
        // Insertions refresh both the message and the action; removals only refresh the action,
        // which updates the message itself when its enabled state flips.
        lockScreen.updateMessage();
        lockScreen.refreshUnlockState();
    }

    /*
     * Refresh the lock screen manager
     */
    public void removeUpdate(DocumentEvent evt) {
        lockScreen.refreshUnlockState();
    }

    /*
     * changed update dont do any thing
     */
    public void changedUpdate(DocumentEvent evt) {
    }
   
}
