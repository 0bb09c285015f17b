/*
 * A Swing login form with user name and password fields, an optional new and confirm password
 * pair, a one-time password field, a demo licence field and, for pre-configured handlers, an
 * environment combo. The constructor reads password rules from preferences and builds a two-column
 * grid. It then listens to every field's document, so each edit re-checks the helper button, the
 * demo licence and the handler's login action. isInputValid and validatePasswords colour fields
 * that are not acceptable, and savePreferences stores the user name and environment for
 * loadPreferences to restore.
 */
package com.peltalor.login;

import com.peltalor.api.japi.server.PasswordConfigurations;
import com.peltalor.swingext.FormPasswordField;
import com.peltalor.swingext.FormTextField;
import com.peltalor.swingext.HelperField;
import com.peltalor.util.CapsLockControl;
import com.peltalor.util.Settings;
import com.peltalor.util.Utils;
import com.peltalor.util.config.Config;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.help.HelpIdProvider;
import com.peltalor.util.interconnect.Bus;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class LoginDetailsPanel extends javax.swing.JPanel implements HelpIdProvider, DocumentListener {

	/**
	 * The user name is read from loginPrefs, falling back to loginNode, and is written to
	 * loginPrefs; the environment is read and written only in loginNode.
	 */
	private static final String USER_NAME_SETTING = "userName";
	private static final String ENVIRONMENT_SETTING = "environment";

    /**
     * Shared by every instance. reloadBundle swaps it, so panels built afterwards use the reloaded
     * texts, while labels already built keep theirs.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
    
    public static void reloadBundle() {
    	bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
    }

	protected LoginHandler loginHandler;
	protected Preferences loginPrefs;
	protected Preferences loginNode;
	protected FormTextField userNameField;
	protected FormPasswordField passwordField;
	protected FormPasswordField newPasswordField;
	protected FormTextField otpField;
	protected JLabel otpLabel;
	protected JLabel newPasswordLabel;
	protected FormPasswordField confirmPasswordField;
	protected JLabel confirmPasswordLabel;
	protected JTextField licenceField;
	protected JLabel licenceLabel;
	protected HelperField passwordHelper;
	protected JComboBox environmentCombo;
	/**
	 * The password rules are read once from loginNode: minPwdLength, pwdRequiresAlpha (default
	 * true) and pwdRequiresNumeric (default false).
	 */
	protected int minPasswordLength;
	protected boolean requiresAlpha;
	protected boolean requiresNumeric;
	/**
	 * True while the new-password pair is hidden, or while it is shown with both fields empty;
	 * updateHelperState keeps it in step.
	 */
	protected boolean helperEnabled = true;

    LoginDetailsPanel(LoginHandler loginHandler) {
        this.loginHandler = loginHandler;
        loginPrefs = Config.getLoginNode();
        loginNode = Config.getSystemNode().node("login");        
        minPasswordLength = loginNode.getInt("minPwdLength", PasswordConfigurations.DEFAULT_PASSWORD_MIN_LENGTH);
        requiresAlpha = loginNode.getBoolean("pwdRequiresAlpha", true);
        requiresNumeric = loginNode.getBoolean("pwdRequiresNumeric", false);

        // Must come first: it creates every field, registers the document listeners and ends by
        // calling loadPreferences.
        buildLayout();
        
        Bus.getInstance().addListener("INITIALIZATION_DONE", new Bus.Listener() {
			
			public void grab(Object inIdentifier, Object inValue) {
				// Removing itself first means only the first INITIALIZATION_DONE event is handled.
				Bus.getInstance().removeListener(this);
				// re-select the current environment so the combo's listeners run again
				refreshEnvironment();
			}});
	}
    
    private void refreshEnvironment() {
        if (environmentCombo != null) {
        	Object selectedItem = environmentCombo.getSelectedItem();
        	// The null step makes the combo's listener call setEnvironment(null) before the
        	// original item is selected and passed in again. The null check covers handlers that
        	// are not pre-configured.
        	environmentCombo.setSelectedItem(null);
        	environmentCombo.setSelectedItem(selectedItem);
        }
    }

    public String getUserName() {
        return userNameField.getText().trim();
    }

    public String getPassword() {
        return new String(passwordField.getPassword()).trim();
    }
    
    /**
     * Returns the trimmed text of the new-password field.
     */
    public String getConfirmPassword() {
        return new String(newPasswordField.getPassword()).trim();
    }
    
    public String getOtp() {
        return new String(otpField.getText().trim());
    }

    public boolean isReportsRequired() {
        return false;
    }

    /**
     * Row 0 holds the image across both columns. The fillers in row 1 and in the last row have
     * weighty 1 and share the spare height. Rows 2 to 7 pair a right-aligned label in column 0
     * with its field in column 1, and row 8 holds the environment when the handler is
     * pre-configured.
     */
    protected void buildLayout() {
		JPanel loginImagePanel = loginHandler.createImagePanel();
        setBorder(BorderFactory.createEmptyBorder(8, 4, 4, 4));
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        final JPanel imagePanel = new JPanel();
		imagePanel.add(loginImagePanel);
        constraints.gridwidth = 2;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(imagePanel, constraints);

        // gap filler
        constraints.gridwidth = 1;
        constraints.gridy++;
        constraints.weighty = 1;
        constraints.weightx = 0;
        constraints.insets = new Insets(0, 0, 0, 0);
        add(new JComponent() {
        }, constraints);
        
        constraints.weightx = 0;
        constraints.gridx = 1;
        add(new JComponent() {
        }, constraints);
        
        constraints.gridx = 0;
        
        constraints.gridy = 2;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(3, 3, 3, 3);
        final JLabel userNameLabel = new JLabel(bundle.getString("UserName"), SwingConstants.RIGHT);
        add(userNameLabel, constraints);
        
        constraints.gridy++;
        final JLabel passwordLabel = new JLabel(bundle.getString("Password"), SwingConstants.RIGHT);
        final JPanel labelPanel = new JPanel(new BorderLayout());
        // The caps-lock indicator sits left of the password label inside one sub-panel, so both
        // share the label cell.
        labelPanel.add(new CapsLockControl(), BorderLayout.WEST);
        labelPanel.add(passwordLabel, BorderLayout.EAST);
        add(labelPanel, constraints);

        constraints.gridy++;
        newPasswordLabel = new JLabel(bundle.getString("NewPassword"), SwingConstants.RIGHT);
        // Hidden until the password helper button shows the pair through setPasswordFieldsVisible.
        newPasswordLabel.setVisible(false);
        add(newPasswordLabel, constraints);

        constraints.gridy++;
        confirmPasswordLabel = new JLabel(bundle.getString("ConfirmPassword"), SwingConstants.RIGHT);
        confirmPasswordLabel.setVisible(false);
        add(confirmPasswordLabel, constraints);
        
        constraints.gridy++;
        otpLabel = new JLabel(bundle.getString("OTP"), SwingConstants.RIGHT);
        otpLabel.setVisible(loginHandler.isOTPFieldEnable());
        add(otpLabel, constraints);
        
        constraints.gridy++;
        licenceLabel = new JLabel(bundle.getString("License"), SwingConstants.RIGHT);
        // Shown only for a demo configuration whose demo context needs a licence;
        // updateDemoLicence may change this later.
        licenceLabel.setVisible(Config.isDemo() && DemoContext.INSTANCE.isLicenceRequired());
        add(licenceLabel, constraints);
        
        constraints.gridy++;

        constraints.gridx = 1;
        // Column 1 restarts at row 2, so each field lines up with the label added for it above.
        constraints.gridy = 2;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        userNameField = new FormTextField();
        if (Utils.useBoldFont())
        {
        	userNameField.setFont(userNameField.getFont().deriveFont(Font.BOLD));
        }
        add(userNameField, constraints);

        constraints.gridy++;
        passwordField = new FormPasswordField();
		// Each later field copies the user name font, so the bold setting applies to all of them.
		passwordField.setFont(userNameField.getFont());
        passwordHelper = new HelperField(passwordField) {
			protected void showHelper(Object inDefaultValue) {
				// Toggles the new-password pair. The handler then re-checks the login action,
				// because validity depends on which fields are visible.
				setPasswordFieldsVisible(!newPasswordField.isVisible());
				helperComplete(null);
		        loginHandler.updateLoginActionState();
			}
        };
        // A non-focusable button stays out of the focus cycle, so Tab moves straight between
        // fields.
        passwordHelper.setButtonFocusable(false);
        add(passwordHelper, constraints);

        constraints.gridy++;
        newPasswordField = new FormPasswordField();
     	newPasswordField.setVisible(false);
		newPasswordField.setFont(userNameField.getFont());
     	add(newPasswordField, constraints);
        
        constraints.gridy++;
        confirmPasswordField = new FormPasswordField();
     	confirmPasswordField.setVisible(false);
		confirmPasswordField.setFont(userNameField.getFont());
     	add(confirmPasswordField, constraints);
     	
        constraints.gridy++;
        otpField = new FormTextField();
        if (Utils.useBoldFont())
        {
        	otpField.setFont(userNameField.getFont().deriveFont(Font.BOLD));
        }
        otpField.setVisible(loginHandler.isOTPFieldEnable());
        add(otpField, constraints);
        
        constraints.gridy++;
        licenceField = new JTextField();
        licenceField.addMouseListener(new LicenceFieldMouseHandler(createPastePopup()));
        licenceField.setVisible(Config.isDemo() && DemoContext.INSTANCE.isLicenceRequired());
		licenceField.setFont(userNameField.getFont());
        add(licenceField, constraints);
        
        constraints.gridy++;
        if (loginHandler.isPreConfigured()) {
            // The combo exists only for a pre-configured handler. Otherwise environmentCombo stays
            // null, and every later use either checks for null or is guarded by isPreConfigured.
            environmentCombo = new JComboBox();
            final DefaultComboBoxModel model = new DefaultComboBoxModel(loginHandler.getLoginConfigurations());
            // The user-defined entry is appended unless the property equals false, in any case; a
            // missing property also appends it.
            if(!"false".equalsIgnoreCase(Settings.getProperty("userDefinedEnvironment"))) {
                model.addElement(bundle.getString("UserDefined"));
            }
            environmentCombo.setModel(model);
    		environmentCombo.setFont(userNameField.getFont());
            environmentCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	Object selectedItem = model.getSelectedItem();
                	// The user-defined entry is a plain string, so choosing it, or a null
                	// selection, passes null to setEnvironment.
                	if(selectedItem instanceof LoginHandler.StartupParamsContainer) {
                		loginHandler.setEnvironment((LoginHandler.StartupParamsContainer)selectedItem);
                	} else {
                		loginHandler.setEnvironment(null);
                	}
                }
            });
            add(environmentCombo, constraints);
            constraints.gridx--;
            add(new JLabel(bundle.getString("Environment"), SwingConstants.RIGHT), constraints);
        }
        
        // Demo mode prefills DEMO, and loadPreferences then skips the saved user name, so the
        // prefill stays.
        if (DemoContext.INSTANCE.isDemoMode()) {
        	userNameField.setText("DEMO");
        	passwordField.setText("DEMO");
        }
        
        constraints.gridx = 0;
        // These bottom fillers match the weighty of 1 in row 1, so spare height is split above and
        // below the form.
        constraints.weighty = 1;
        constraints.weightx = 0;
        constraints.insets = new Insets(0, 0, 0, 0);
        add(new JComponent() {
        }, constraints);
        constraints.gridx = 1;
        constraints.weightx = 0;
        add(new JComponent() {
        }, constraints);

        // Listeners are added only after the demo prefill, so those setText calls trigger no
        // handler callbacks.
        userNameField.getDocument().addDocumentListener(this);
        passwordField.getDocument().addDocumentListener(this);
        newPasswordField.getDocument().addDocumentListener(this);
        confirmPasswordField.getDocument().addDocumentListener(this);
        otpField.getDocument().addDocumentListener(this);
        licenceField.getDocument().addDocumentListener(this);

        //need to process pre-configured environments here
        loadPreferences();
    }

	private JPopupMenu createPastePopup() {
		JMenuItem paste = new JMenuItem("paste");
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(paste);
		// A menu item's action command defaults to its text, so the paste check matches this item.
		paste.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				if(e.getActionCommand().equals("paste")) {
					licenceField.paste();
				}				
			}
		});
		
		return popupMenu;
	}

	private class LicenceFieldMouseHandler extends MouseAdapter {
		
		private JPopupMenu popupMenu;

		public LicenceFieldMouseHandler(JPopupMenu inPopupMenu) {
			popupMenu = inPopupMenu;
		}
		
		/**
		 * Both press and release are checked because platforms differ on which of them is the
		 * popup trigger.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			if(e.isPopupTrigger()) {
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
					
				
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if(e.isPopupTrigger()) {
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
					
				
			}
		}		
	}
	
	void loadPreferences() {
        String userName = loginPrefs.get(USER_NAME_SETTING, null);
        if (userName == null) {
        	userName = loginNode.get(USER_NAME_SETTING, null);
        }
        if (userName != null && !DemoContext.INSTANCE.isDemoMode()) {
            userNameField.setText(userName);
        }
        if (loginHandler.isPreConfigured()) {
        	// A non-empty saved environment is matched by name. Otherwise the first entry is
        	// selected, which needs the model to hold at least one entry and fires the combo's
        	// listener.
        	String env = loginNode.get(ENVIRONMENT_SETTING, null);
            if(env != null && env.length() > 0) {
                selectEnvironment(environmentCombo, env);
            } else {
            	environmentCombo.setSelectedIndex(0);
            }
        }
	}

	private void selectEnvironment(final JComboBox inCombo, final String text) {
		invokeOnEventQueue(new Runnable() {

			public void run() {
		    	// Runs later on the event queue and scans from the last entry down, selecting the
		    	// first entry whose toString matches case-insensitively. For example, with entries
		    	// [A, b, User defined], the text "B" selects index 1. With no match, index -1
		    	// clears the selection and the listener passes null.
		    	int index = inCombo.getModel().getSize();
		    	while(--index >= 0) {
		    		Object object = inCombo.getModel().getElementAt(index);
		    		if(text.equalsIgnoreCase(object.toString())) {
		    			inCombo.setSelectedIndex(index);
		    			return;
		    		}
		    	}
		    	inCombo.setSelectedIndex(-1);
			}});
	}
    
    private void invokeOnEventQueue(Runnable runnable) {
		EventQueue.invokeLater(runnable);
	}
    
    /**
     * Validates the input provided by the user
     * If the user name is empty its field is marked.
     *
     * @return true if the fields are considered acceptable, else false
     */
    public boolean isInputValid() {
        // validatePasswords runs before the early returns, so the new and confirm fields are
        // recoloured even when the user name is blank.
        final String userName = userNameField.getText();
        final String otp = otpField.getText();
        final char[] password = passwordField.getPassword();
        boolean passwordsValid = validatePasswords();
        // A blank user name is marked and rejected. With OTP enabled, a blank OTP is rejected
        // without being coloured.
        if (null != userName && userName.trim().equals("")) {
            userNameField.setBackground(LoginHandler.UNACCEPTABLE_COLOR);
            return false;
        } else if(loginHandler.isOTPFieldEnable()) {
        	if(null != otp && otp.trim().equals("")) {
        		return false;
        	}
        }
        // Reached only with a non-blank user name, so its mark is cleared by copying the password
        // field's background.
        userNameField.setBackground(passwordField.getBackground());
        if(loginHandler.isOTPFieldEnable()) {
        	otpField.setBackground(passwordField.getBackground());
        }
        // An empty password is rejected, but one made only of spaces passes this length test. For
        // example, user bob with password x and the pair hidden gives true.
        if (null != password && password.length == 0) {
            return false;
        } else {
            return passwordsValid;
        }
    }
    /**
     * The licence field and the new and confirm password fields are left as they are.
     */
    public void setFieldsEditable(boolean inEditable) {
    	userNameField.setEditable(inEditable);
    	passwordField.setEditable(inEditable);
    	passwordHelper.setEnabled(inEditable);
    	// environmentCombo is null unless the handler is pre-configured.
    	if (environmentCombo != null) {
    		environmentCombo.setEnabled(inEditable);
    	}
    	otpField.setEditable(inEditable);
    }
    public void setOtpVisible(boolean isVisible) {
    	// Clearing text that is not empty fires removeUpdate, which re-checks the login action
    	// state.
    	otpField.setText("");
    	otpLabel.setVisible(isVisible);
    	otpField.setVisible(isVisible);
    }
    
    public Component getFocusTarget() {
        // Focus goes to the user name while it is blank, and otherwise to the password.
        String currentUserName = userNameField.getText();
        if (currentUserName != null && !currentUserName.trim().equals("")) {
            return passwordField;
        } else {
            return userNameField;
        }
    }

    public void savePreferences() {

    	// The trimmed user name goes to loginPrefs only when loginNode holds no value or a
    	// different one.
    	String previous = loginNode.get(USER_NAME_SETTING, null);
    	String current = getUserName();
    	if(previous == null || !current.equals(previous)) {
            loginPrefs.put(USER_NAME_SETTING, current);
    	}

    	loginPrefs.putBoolean("reportsRequired", isReportsRequired());
    	if(loginHandler.isPreConfigured()) {
	    	// A null selection leaves the saved environment unchanged; otherwise its toString is
	    	// stored for selectEnvironment to match next time.
	    	if(environmentCombo.getSelectedItem() != null) {
	            loginNode.put(ENVIRONMENT_SETTING, environmentCombo.getSelectedItem().toString());
	    	}
    	}
    }

	public void insertUpdate(DocumentEvent evt) {
		// Insert and remove both refresh the helper, the demo licence and the login action; only
		// insert also updates the info message.
		updateHelperState();
		updateDemoLicence();
		
		loginHandler.setInfoMessage();
        loginHandler.updateLoginActionState();
	}

	private void updateDemoLicence() {
		// In demo mode, non-blank licence text is checked on each edit, and the result sets
		// whether the licence field and label are shown. Blank text leaves them as they are.
		if (DemoContext.INSTANCE.isDemoMode()) {
			String text = licenceField.getText();
			if(text != null && text.trim().length() > 0) {
				boolean b = DemoContext.INSTANCE.checkLicence(text.trim());
				licenceField.setVisible(b);
				licenceLabel.setVisible(b);
			}
		}
	}

	public void removeUpdate(DocumentEvent evt) {
		updateDemoLicence();
        loginHandler.updateLoginActionState();
        updateHelperState();
	}

	public void changedUpdate(DocumentEvent evt) {}

    protected void updateHelperState() {
		// The helper button stays enabled while the pair is hidden. Once the pair is shown, the
		// button is enabled only while both fields are empty; for example, new "abc" with confirm
		// empty disables it.
		if (!newPasswordField.isVisible()) {
			helperEnabled = true;
		} else {
			helperEnabled = newPasswordField.getPassword().length == 0 && confirmPasswordField.getPassword().length == 0;		
		}
    	passwordHelper.setHelperEnabled(helperEnabled);
    }

    protected boolean isDemoLogin() {
    	boolean ret = false;
    	String password = getPassword();
		// True only when the trimmed password equals the demo password exactly.
		if (DemoContext.INSTANCE.getDemoPassword().equals(password)) {
			ret = true;
		}
		return ret;
    }

    protected void setPasswordFieldsVisible(boolean show) {
		// Does nothing when already in the requested state. Otherwise it shows or hides both
		// fields and both labels and asks the handler to resize the dialog for the changed rows.
		if (show != newPasswordField.isVisible()) {
			newPasswordField.setVisible(show);
	     	newPasswordLabel.setVisible(show);
			confirmPasswordField.setVisible(show);
			confirmPasswordLabel.setVisible(show);
			newPasswordField.requestFocus(show);
     		loginHandler.resizeDialog();
		}
    }

    protected boolean validatePasswords() {
    	boolean ok = true;
    	
    	// With the pair hidden, nothing is checked and the result is true.
    	if (newPasswordField.isVisible()) {
        	String newPassword = new String(newPasswordField.getPassword());
        	String confirmPassword = new String(confirmPasswordField.getPassword());

        	if (!isPasswordAcceptable(newPassword)) {
	            newPasswordField.setBackground(LoginHandler.UNACCEPTABLE_COLOR);
	            if (requiresNumeric) {
	            	newPasswordField.setToolTipText("password must be at least " + minPasswordLength + " characters and contain at least one digit");
	            } else {
	            	newPasswordField.setToolTipText("password must be at least " + minPasswordLength + " characters.");
	            }
	            ok = false;
        	} else {
	            newPasswordField.setBackground(passwordField.getBackground());
	            newPasswordField.setToolTipText(null);
	        }
            // Confirmation compares untrimmed text while the acceptability check trims, so a
            // trailing space in only one field fails the match.
            if (!newPassword.equals(confirmPassword)) {
	            confirmPasswordField.setBackground(LoginHandler.UNACCEPTABLE_COLOR);
	            confirmPasswordField.setToolTipText("password must be correctly re-entered");
	            ok = false;
        	} else {
	            confirmPasswordField.setBackground(passwordField.getBackground());
	            confirmPasswordField.setToolTipText(null);
        	}
    	}
    	
    	return ok;
    }

    protected boolean isPasswordAcceptable(String inPassword) {
    	inPassword = inPassword.trim();
    	// Example: with a minimum of 6, "  ab12  " trims to 4 characters and fails. "abcd12" then
    	// needs a letter, and needs a digit only when requiresNumeric is set.
    	if (inPassword.length() < minPasswordLength) {
    		return false;
    	}
		if (requiresAlpha && !Utils.containsLetter(inPassword)) {
    		return false;
    	}
		if (requiresNumeric && !Utils.containsDigit(inPassword)) {
    		return false;
    	}
		return true;
    }

	public String getHelpId() {
		return "Login.MainPanel";
	}

    
}
