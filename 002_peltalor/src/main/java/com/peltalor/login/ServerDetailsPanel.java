/*
 * Edits, stores and validates the ordered list of trading hosts and the SSL flag. The rows live in
 * the inherited table model. loadPreferences fills them from numbered keys in the "servers" node,
 * and applyEnvironment replaces them with an environment's list. savePreferences writes them back
 * only while no environment is chosen. getServers is the one reader of the rows that the count,
 * settings line and validity check all build on.
 */
package com.peltalor.login;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import com.peltalor.util.HostAddress;
import com.peltalor.util.config.Config;

/**
 * The Server tab: the trading hosts to log in to, as "socket://address:port" lines, tried in
 * order, and whether the connection uses SSL. A chosen environment fills the list with its
 * servers; the user's own list is stored in the system "servers" node.
 */
class ServerDetailsPanel extends AddressTablePanel {

	private static final long serialVersionUID = 1L;
	private static final String SSL_SETTING = "ssl";

	/**
	 * Static because the super constructor call reads the tab title before instance fields exist.
	 * reloadBundle changes the title only for panels created afterwards.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");

	public static void reloadBundle() {
		bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
	}

	private final Preferences serversNode;
	private final JCheckBox sslBox = new JCheckBox("SSL");

	ServerDetailsPanel(LoginHandler loginHandler) {
		super(loginHandler, new Object[] { bundle.getString("ServerTab") }, new Object[] { HostAddress.SCHEME });
		serversNode = Config.getSystemNode().node(LoginHandler.SERVER_NAMES_NODE);
		JPanel buttons = createButtonPanel();
		buttons.add(sslBox);
		add(buttons, BorderLayout.SOUTH);
		loadPreferences();
		// The listener is added after loadPreferences, so filling the rows from preferences raises
		// no events to this panel.
		model.addTableModelListener(this);
	}

	private void loadPreferences() {
		model.setRowCount(0);
		// Keys are SERVER_NAME_SETTING followed by 0, 1, 2 and so on. Reading stops at the first
		// missing index, so entries after a gap are never loaded.
		for (int i = 0;; i++) {
			String server = serversNode.get(LoginHandler.SERVER_NAME_SETTING + i, null);
			if (server == null)
				break;
			model.addRow(new Object[] { server });
		}
		sslBox.setSelected(serversNode.getBoolean(SSL_SETTING, false));
	}

	/**
	 * A null environment restores the stored list. Otherwise the environment's servers and SSL
	 * flag replace the rows without being saved.
	 */
	void applyEnvironment(LoginHandler.StartupParamsContainer environment) {
		if (environment == null) {
			loadPreferences();
		} else {
			model.setRowCount(0);
			for (String server : environment.params.servers)
				model.addRow(new Object[] { server });
			sslBox.setSelected(environment.params.serverSsl);
		}
	}

	public String getHelpId() {
		return "Login.ServerPanel";
	}

	/**
	 * The filled-in server lines, in order.
	 */
	public List<String> getServers() {
		List<String> servers = new ArrayList<String>();
		for (int i = 0; i < model.getRowCount(); i++) {
			Object value = model.getValueAt(i, 0);
			// Null cells count as empty. Blank rows and rows still holding just HostAddress.SCHEME
			// are dropped, so counts, the settings line and validation all ignore them.
			String s = value == null ? "" : value.toString().trim();
			if (s.length() > 0 && !s.equals(HostAddress.SCHEME))
				servers.add(s);
		}
		return servers;
	}

	public int getServerCount() {
		return getServers().size();
	}

	/**
	 * The servers as one comma-separated line, e.g. "socket://127.0.0.1:20010,socket://127.0.0.1:20011".
	 */
	public String getServerSettings() {
		return String.join(",", getServers());
	}

	public boolean isSslEnabled() {
		return sslBox.isSelected();
	}

	/**
	 * Valid when there is at least one server and every server line is a host address.
	 */
	public boolean isInputValid() {
		List<String> servers = getServers();
		if (servers.isEmpty())
			return false;
		for (String s : servers) {
			try {
				if (HostAddress.parse(s) == null)
					return false;
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the user's own list; the list of a chosen environment is not stored.
	 */
	public void savePreferences() {
		if (loginHandler.getEnvironment() != null)
			return;
		stopEditing();
		List<String> servers = getServers();
		// Writes indexes 0 to n-1 and removes stored keys beyond n up to the first absent one.
		// Example: keys 0, 1 and 2 are stored and one server is left. At i=0 the server is put,
		// keys 1 and 2 are removed, and the loop ends at 3.
		for (int i = 0; serversNode.get(LoginHandler.SERVER_NAME_SETTING + i, null) != null || i < servers.size(); i++) {
			if (i < servers.size())
				serversNode.put(LoginHandler.SERVER_NAME_SETTING + i, servers.get(i));
			else
				serversNode.remove(LoginHandler.SERVER_NAME_SETTING + i);
		}
		serversNode.putBoolean(SSL_SETTING, sslBox.isSelected());
	}

	@Override
	protected void updateEditable() {
		super.updateEditable();
		// The SSL box follows the table's editable state, but stays disabled while an environment
		// supplies the setting.
		sslBox.setEnabled(isEditable() && loginHandler.getEnvironment() == null);
	}
}
