/*
 * Builds the Advanced login tab from the login preferences node and hands its values to the login.
 * The constructor reads the stored logout action, trade settings, trade options and reports flag
 * into the controls. The getters return trimmed text and the logout index, and savePreferences
 * writes them back. Only the trade settings field is watched, because hasTradeSettings, which
 * gates Login when trade settings are required, depends on it alone.
 */
package com.peltalor.login;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.peltalor.util.config.Config;
import com.peltalor.util.help.HelpIdProvider;

/**
 * The Advanced tab: what happens to working orders at logout, the trade settings and options sent
 * with the login, and the login flags.
 */
class AdvancedPanel extends JPanel implements HelpIdProvider, DocumentListener {

	private static final long serialVersionUID = 1L;

	/** The version of the front end, sent with the login. */
	public static final String VERSION_STRING = versionString();

	/** Logout order actions: leave working orders, cancel them, or deactivate them. */
	public static final int LEAVE_ORDERS = 0, CANCEL_ORDERS = 1, DEACTIVATE_ORDERS = 2;
	/** Bits of the advanced flags. */
	public static final int FLAG_DOWNLOAD_REPORTS = 1;

	/**
	 * Read once in the constructor and never written here.
	 */
	private static final String TRADE_SETTINGS_REQUIRED = "tradeSettingsRequired";
	private static final String TRADE_SETTINGS = "tradeSettings";
	private static final String TRADE_OPTIONS = "tradeOptions";

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");

	public static void reloadBundle() {
		bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
	}

	private static String versionString() {
		// getPackage can be null, and the implementation version comes from the jar manifest,
		// which may lack it; both cases give "N/A".
		String v = AdvancedPanel.class.getPackage() == null ? null : AdvancedPanel.class.getPackage().getImplementationVersion();
		return v == null ? "N/A" : v;
	}

	private final LoginHandler loginHandler;
	private final Preferences loginNode;
	/**
	 * The item order matches LEAVE_ORDERS, CANCEL_ORDERS and DEACTIVATE_ORDERS, so the selected
	 * index is the action code.
	 */
	private final JComboBox logoutCombo = new JComboBox(new String[] { "Leave orders", "Cancel orders", "Deactivate orders" });
	private final JTextField tradeSettingsField = new JTextField(15);
	private final JTextField tradeOptionsField = new JTextField(15);
	private final JCheckBox reportsBox = new JCheckBox("Download reports");
	private final boolean tradeSettingsRequired;

	AdvancedPanel(LoginHandler loginHandler) {
		super(new GridBagLayout());
		this.loginHandler = loginHandler;
		loginNode = Config.getLoginNode();
		// Fixed for the life of the panel; a later change to the stored flag takes effect only in
		// a new panel.
		tradeSettingsRequired = loginNode.getBoolean(TRADE_SETTINGS_REQUIRED, LoginHandler.DEFAULT_TRADE_SETTINGS);
		setBorder(BorderFactory.createEmptyBorder(8, 4, 4, 4));

		// Clamps the stored action to 0..2. For example, a stored 5 selects Deactivate orders and
		// -1 selects Leave orders.
		logoutCombo.setSelectedIndex(Math.max(0, Math.min(2, loginNode.getInt(LoginHandler.ON_LOGOUT_SETTING, LEAVE_ORDERS))));
		tradeSettingsField.setText(loginNode.get(TRADE_SETTINGS, ""));
		tradeOptionsField.setText(loginNode.get(TRADE_OPTIONS, ""));
		reportsBox.setSelected(loginNode.getBoolean(LoginHandler.REPORTS_REQUIRED_SETTING, false));

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.fill = GridBagConstraints.HORIZONTAL;
		// row() advances gridy after each label and field pair, so the three rows land on 0, 1 and
		// 2, and the check box goes on row 3 in the field column.
		c.gridy = 0;
		row(c, "On logout", logoutCombo);
		row(c, "Trade settings", tradeSettingsField);
		row(c, "Trade options", tradeOptionsField);
		c.gridx = 1;
		add(reportsBox, c);

		tradeSettingsField.getDocument().addDocumentListener(this);
	}

	/**
	 * Labels take no spare width (weightx 0), while fields take all of it.
	 */
	private void row(GridBagConstraints c, String label, java.awt.Component field) {
		c.gridx = 0;
		c.weightx = 0;
		add(new JLabel(label, SwingConstants.RIGHT), c);
		c.gridx = 1;
		c.weightx = 1;
		add(field, c);
		c.gridy++;
	}

	public String getHelpId() {
		return "Login.AdvancedPanel";
	}

	public int getLogoutOrderAction() {
		return logoutCombo.getSelectedIndex();
	}

	public String getTradeSettings() {
		// Trimmed so that text of only spaces counts as empty in hasTradeSettings.
		return tradeSettingsField.getText().trim();
	}

	public String getTradeOptions() {
		return tradeOptionsField.getText().trim();
	}

	public int getAdvancedFlags() {
		// Only the download-reports bit exists, so the flags are 1 or 0.
		return reportsBox.isSelected() ? FLAG_DOWNLOAD_REPORTS : 0;
	}

	/**
	 * False only when trade settings are required and none are entered.
	 */
	public boolean hasTradeSettings() {
		// For example, "  " with settings required gives false; when settings are not required, an
		// empty field gives true.
		return !tradeSettingsRequired || getTradeSettings().length() > 0;
	}

	public boolean isInputValid() {
		return true;
	}

	public void savePreferences() {
		// There is no flush here, so the values reach the store whenever Preferences next syncs.
		loginNode.putInt(LoginHandler.ON_LOGOUT_SETTING, getLogoutOrderAction());
		loginNode.put(TRADE_SETTINGS, getTradeSettings());
		loginNode.put(TRADE_OPTIONS, getTradeOptions());
		loginNode.putBoolean(LoginHandler.REPORTS_REQUIRED_SETTING, reportsBox.isSelected());
	}

	/**
	 * Text fields become read-only rather than disabled, so their text can still be selected.
	 */
	public void setEditable(boolean editable) {
		logoutCombo.setEnabled(editable);
		tradeSettingsField.setEditable(editable);
		tradeOptionsField.setEditable(editable);
		reportsBox.setEnabled(editable);
	}

	public void insertUpdate(DocumentEvent e) {
		// Typing or deleting in the trade settings field can change hasTradeSettings, so the Login
		// action is re-evaluated.
		loginHandler.updateLoginActionState();
	}

	public void removeUpdate(DocumentEvent e) {
		loginHandler.updateLoginActionState();
	}

	/**
	 * Plain text fields send no attribute changes, so there is nothing to do.
	 */
	public void changedUpdate(DocumentEvent e) {
	}
}
