/*
 * Moves each tab's icon behind its title by giving every tab a JLabel as its tab component. The
 * icon and title setters update that label as well as the pane's own values.
 */
package com.peltalor.generalgui.ui.comp;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * A tabbed pane whose tab icons stand after the tab title (e.g. a connection state beside
 * "Server").
 */
public class JTabbedIconPane extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	public JTabbedIconPane() {
		super(TOP, SCROLL_TAB_LAYOUT);
	}

	@Override
	public void insertTab(String title, Icon icon, java.awt.Component component, String tip, int index) {
		super.insertTab(title, icon, component, tip, index);
		JLabel tab = new JLabel(title, icon, SwingConstants.LEADING);
		// LEADING text position puts the text before the icon.
		tab.setHorizontalTextPosition(SwingConstants.LEADING);
		// Uses the index of the tab just inserted, so the label belongs to that tab.
		setTabComponentAt(index, tab);
	}

	@Override
	public void setIconAt(int index, Icon icon) {
		super.setIconAt(index, icon);
		// Only updated when the tab component is still the JLabel set in insertTab.
		if (getTabComponentAt(index) instanceof JLabel)
			((JLabel) getTabComponentAt(index)).setIcon(icon);
	}

	@Override
	public void setTitleAt(int index, String title) {
		super.setTitleAt(index, title);
		if (getTabComponentAt(index) instanceof JLabel)
			((JLabel) getTabComponentAt(index)).setText(title);
	}
}
