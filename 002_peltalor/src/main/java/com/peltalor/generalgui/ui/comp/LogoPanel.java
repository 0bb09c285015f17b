/*
 * Displays the brand logo as a centred, see-through panel.
 */
package com.peltalor.generalgui.ui.comp;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import com.peltalor.generalgui.branding.Branding;

/**
 * Shows the brand's logo.
 */
public class LogoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public LogoPanel() {
		super(new BorderLayout());
		// Not opaque, so the parent's background shows around the logo.
		setOpaque(false);
		add(new JLabel(Branding.getLogo().getIcon()), BorderLayout.CENTER);
	}
}
