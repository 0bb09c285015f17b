package com.lanvofen.livecharts.dialogs;

import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.applets.MonsoonFactory;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

/**
 * Displays the connection status of the local client to the remote server. Namely, shows the server address and port, optionally the user name,
 * and the time of the last connection change, with a button to reconnect.
 * 
 */
public final class ServerStatusDialog extends CommonDialog {
	private static final LanguageManager languageManager = LanguageManager.getInstance();
	/** Used to access all information about the local connection. */
	private ServerStatusSession statusSession;
	/** The OK button that closes the dialog and receives the initial focus. */
	private JButton reconnectButton;

	/**
	 * Creates our status message using a given LiveChartState instance. The live chart state instance contains the link to all of the information we wish to display.
	 * 
	 * @param state
	 *            The state session for the currently associated Monsoon session.
	 */
	public ServerStatusDialog(LiveChartState state) {
		super(languageManager.getText("comp.srvstatd.title"));

		DateTime connectTime = null;
		LCPadContainer container = state.getLcPadContainer();

		// The factory is read from any container, but a status session exists only for a
		// MonsoonApplet. For any other container, address, port and time stay blank and reconnect
		// is disabled.
		MonsoonFactory factory = container.getMonsoonFactory();
		if (container instanceof MonsoonApplet) {
			statusSession = ((MonsoonApplet) container).getServerStatusSession();
			if (((MonsoonApplet) container).getServerStatusListener() != null)
				connectTime = ((MonsoonApplet) container).getServerStatusListener().getLastChange();
		}

		String port = null;
		if (statusSession != null)
			port = statusSession.getServerPortDescription();

		String address = null;
		if (statusSession != null)
			address = statusSession.getServerAddress();

		String since = null;
		if (connectTime != null)
			since = connectTime.toString();

		FixedSizeButton reconnect = new FixedSizeButton(languageManager.getText("comp.srvstatd.recon"), 100, 20);
		reconnect.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// After a reconnect starts, the dialog is hidden through onConfirm.
				if (statusSession != null) {
					statusSession.reconnect();
					onConfirm();
				}
			}
		});
		reconnect.setEnabled(statusSession != null);
		// This field holds the OK button created by createOkButton. The reconnect action is on the
		// local reconnect button, not on this field.
		reconnectButton = createOkButton();

		GridPanel panel = new GridPanel(0);
		panel.setBorder(new EmptyBorder(2, 2, 2, 2));
		// y advances once per row, so when the optional user row is present, the later rows move
		// down by one. The last row uses y without incrementing because no row follows it.
		int y = 0;
		panel.addSection("server", languageManager.getText("comp.srvstatd.title"), 0, 0, 1, 1);
		// stringOrDefault turns a null address, port or time into an empty label instead of
		// failing.
		panel.addFlowRow("server", new Component[] { new LCLabel(languageManager.getCommonText("server").concat(":")), new LCLabel(CommonUtils.stringOrDefault((Object)address, "")) }, 0, y++, 1, 1, 0,
				true);
		panel.addFlowRow("server", new Component[] { new LCLabel(languageManager.getCommonText("port").concat(":")), new LCLabel(CommonUtils.stringOrDefault((Object)port, ""))}, 0, y++, 2, 1, 0, true);
		if (factory.showUsername())
			panel.addFlowRow("server", new Component[] { new LCLabel(languageManager.getCommonText("user").concat(":")), new LCLabel(factory.getDisplayedUsername())}, 0, y++, 1, 1, 0, true);
		panel.addRow("server", new Component[] { Box.createRigidArea(new Dimension(50, 5)) }, 0, y++, 1, 1);
		panel.addRow("server", new Component[] { new LCLabel(languageManager.getText("comp.srvstatd.consince")), new LCLabel(CommonUtils.stringOrDefault((Object)since, "")) }, 0, y++, 1, 1, 0);
		panel.addRow("server", new Component[] { Box.createRigidArea(new Dimension(50, 5)) }, 0, y++, 1, 1);
		panel.addRow("server", new Component[] { reconnect }, 0, y, 1, 1, 0);

		LCPanel buttons = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3,4));
		buttons.add(reconnectButton);

		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add(panel, BorderLayout.CENTER);
		c.add(buttons, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Simply hides the dialog.
	 */
	@Override
	protected final void onConfirm() {
		setVisible(false);
	}

	public final void setVisible(boolean isVisible) {
		if (isVisible) {
			GuiUtil.centerComponentOn(this, GuiUtil.getMainComponent());
			// requestFocusInWindow is tried first, and requestFocus is used only if that request
			// is refused.
			if (!reconnectButton.requestFocusInWindow())
				reconnectButton.requestFocus();
		}
		super.setVisible(isVisible);
	}
}
