/*
 * Builds a fixed About tab of three labels: the brand title, the version read by AdvancedPanel,
 * and the running Java version and vendor from the system properties. reloadBundle swaps the
 * shared resource bundle so that a changed locale is picked up.
 */
package com.peltalor.login;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.peltalor.generalgui.branding.Branding;
import com.peltalor.util.help.HelpIdProvider;

/**
 * The About tab: the brand, the version of the front end and the Java runtime.
 */
class AboutPanel extends JPanel implements HelpIdProvider {

	private static final long serialVersionUID = 1L;

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");

	public static void reloadBundle() {
		bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
	}

	AboutPanel(LoginHandler loginHandler) {
		super(new GridLayout(0, 1, 3, 3));
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		add(new JLabel(Branding.getTitle()));
		add(new JLabel("Version " + AdvancedPanel.VERSION_STRING));
		add(new JLabel("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
	}

	public String getHelpId() {
		// The key under which help for this tab is looked up.
		return "Login.AboutPanel";
	}
}
