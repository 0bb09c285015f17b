/*
 * Builds the Price feed tab on AddressTablePanel, with IP and Port columns, a price feed chooser
 * above the table and timeout spinners beside the + and - buttons. The user's own servers, the
 * chosen feed and both timeouts are loaded from and saved to the system price node. A chosen
 * environment replaces the rows with its feeds without touching the stored list. getAddresses,
 * getSelectedFactory and the timeout getters give the login the current values.
 */
package com.peltalor.login;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import com.peltalor.api.PriceFeedAddress;
import com.peltalor.api.PriceFeedFactory;
import com.peltalor.util.config.Config;

/**
 * The Price feed tab: which price feed to use, its servers (address and port, tried in order) and
 * the connect and response timeouts in seconds. A chosen environment fills the servers; the
 * user's own list is stored in the system "price" node.
 */
class PriceFeedDetailsPanel extends AddressTablePanel {

	private static final long serialVersionUID = 1L;
	private static final String CONNECT_TIMEOUT_SETTING = "connectTimeout";
	private static final String RESPONSE_TIMEOUT_SETTING = "responseTimeout";

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");

	public static void reloadBundle() {
		bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
	}

	/**
	 * Parallel to the combo items: item i names factories.get(i).
	 */
	private final List<PriceFeedFactory> factories;
	private final Preferences priceNode;
	private final JComboBox factoryCombo = new JComboBox();
	private final SpinnerNumberModel connectTimeout;
	private final SpinnerNumberModel responseTimeout;
	/**
	 * The controls besides the table and the + and - buttons that follow the editable flag.
	 */
	private final List<javax.swing.JComponent> editors = new ArrayList<javax.swing.JComponent>();

	PriceFeedDetailsPanel(LoginHandler loginHandler, List<PriceFeedFactory> priceFeeds) {
		super(loginHandler, new Object[] { "IP", "Port" }, new Object[] { "", "" });
		// A null list becomes empty, which leaves the combo empty and getSelectedFactory returning
		// null.
		this.factories = priceFeeds == null ? new ArrayList<PriceFeedFactory>() : priceFeeds;
		priceNode = Config.getSystemNode().node(LoginHandler.PRICE_SERVER_NAMES_NODE);
		for (PriceFeedFactory f : factories)
			factoryCombo.addItem(f.getClass().getSimpleName());
		// Both spinners allow 1 to 600 seconds and default to the handshake timeout.
		connectTimeout = new SpinnerNumberModel(priceNode.getInt(CONNECT_TIMEOUT_SETTING, LoginHandler.DEFAULT_PDD_HANDSHAKE_TIMEOUT), 1, 600, 1);
		responseTimeout = new SpinnerNumberModel(priceNode.getInt(RESPONSE_TIMEOUT_SETTING, LoginHandler.DEFAULT_PDD_HANDSHAKE_TIMEOUT), 1, 600, 1);

		JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		north.add(factoryCombo);
		add(north, BorderLayout.NORTH);
		JPanel south = createButtonPanel();
		JSpinner c = new JSpinner(connectTimeout);
		JSpinner r = new JSpinner(responseTimeout);
		south.add(new JLabel("Connect (s)"));
		south.add(c);
		south.add(new JLabel("Response (s)"));
		south.add(r);
		add(south, BorderLayout.SOUTH);
		editors.add(factoryCombo);
		editors.add(c);
		editors.add(r);

		// Loaded before the model listener is added, so the initial rows do not trigger a Login
		// re-evaluation.
		loadPreferences();
		model.addTableModelListener(this);
	}

	private void loadPreferences() {
		model.setRowCount(0);
		// Rows come from FEED_IP_SETTING and FEED_PORT_SETTING keys suffixed with an index from 0
		// to FEED_COUNT - 1; a missing count gives an empty table.
		int count = priceNode.getInt(LoginHandler.FEED_COUNT, 0);
		for (int i = 0; i < count; i++)
			model.addRow(new Object[] { priceNode.get(LoginHandler.FEED_IP_SETTING + i, ""),
					priceNode.get(LoginHandler.FEED_PORT_SETTING + i, "") });
		int selected = priceNode.getInt(LoginHandler.FEED_SELECTED, 0);
		// A stored index outside the combo's items leaves the selection unchanged.
		if (selected >= 0 && selected < factoryCombo.getItemCount())
			factoryCombo.setSelectedIndex(selected);
	}

	void applyEnvironment(LoginHandler.StartupParamsContainer environment) {
		// No environment means user-defined servers, which are reloaded from the node so the
		// user's list returns.
		if (environment == null) {
			loadPreferences();
		} else {
			model.setRowCount(0);
			for (PriceFeedAddress a : environment.priceFeeds)
				model.addRow(new Object[] { a.getHost(), String.valueOf(a.getPort()) });
		}
	}

	public String getHelpId() {
		return "Login.PriceFeedPanel";
	}

	public PriceFeedFactory getSelectedFactory() {
		int i = factoryCombo.getSelectedIndex();
		// With no selection the index is -1, which gives null.
		return i >= 0 && i < factories.size() ? factories.get(i) : null;
	}

	/**
	 * The rows with both an address and a port, in order.
	 */
	public List<PriceFeedAddress> getAddresses() {
		List<PriceFeedAddress> result = new ArrayList<PriceFeedAddress>();
		for (int i = 0; i < model.getRowCount(); i++) {
			// String.valueOf turns a null cell into "null", which the test below treats as empty.
			String host = String.valueOf(model.getValueAt(i, 0)).trim();
			String port = String.valueOf(model.getValueAt(i, 1)).trim();
			// For example, rows ("hostA", "9000") and ("", "9001") give one address; the order
			// follows the table.
			if (host.length() > 0 && port.length() > 0 && !"null".equals(host) && !"null".equals(port))
				result.add(new PriceFeedAddress(host, port));
		}
		return result;
	}

	public int getConnectTimeout() {
		return connectTimeout.getNumber().intValue();
	}

	public int getResponseTimeout() {
		return responseTimeout.getNumber().intValue();
	}

	public void savePreferences() {
		// Commits an open cell edit so the typed value is saved.
		stopEditing();
		priceNode.putInt(CONNECT_TIMEOUT_SETTING, getConnectTimeout());
		priceNode.putInt(RESPONSE_TIMEOUT_SETTING, getResponseTimeout());
		// With nothing selected this stores -1, which loadPreferences ignores.
		priceNode.putInt(LoginHandler.FEED_SELECTED, factoryCombo.getSelectedIndex());
		// With an environment chosen, the table holds that environment's servers, so the user's
		// stored list is left as it is.
		if (loginHandler.getEnvironment() != null)
			return;
		List<PriceFeedAddress> addresses = getAddresses();
		// Only complete rows are stored, so the count matches the saved pairs. Keys left over from
		// an earlier, longer list stay in the node but lie beyond the count.
		priceNode.putInt(LoginHandler.FEED_COUNT, addresses.size());
		for (int i = 0; i < addresses.size(); i++) {
			priceNode.put(LoginHandler.FEED_IP_SETTING + i, addresses.get(i).getHost());
			priceNode.put(LoginHandler.FEED_PORT_SETTING + i, String.valueOf(addresses.get(i).getPort()));
		}
	}

	@Override
	protected void updateEditable() {
		super.updateEditable();
		// The chooser and the timeouts follow only the editable flag, so they stay usable while an
		// environment is chosen.
		for (javax.swing.JComponent c : editors)
			c.setEnabled(isEditable());
	}
}
