/*
 * A flat button whose text is the "website" setting. Pressing it opens that address in the system
 * browser through java.awt.Desktop. isAvailable says whether showing it makes sense.
 */
package com.peltalor.generalgui.ui.comp;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.JButton;

import org.apache.log4j.Logger;

import com.peltalor.util.Settings;

/**
 * A borderless button showing the web site set in the "website" setting; pressing it opens the
 * site in the browser.
 */
public class LinkButton extends JButton implements ActionListener {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(LinkButton.class);
	public static final String WEBSITE_SETTING = "website";

	public LinkButton() {
		super(getWebsite());
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addActionListener(this);
	}

	private static String getWebsite() {
		return Settings.get(WEBSITE_SETTING);
	}

	/**
	 * True when a web site is set and a browser can be opened.
	 */
	public static boolean isAvailable() {
		String site = getWebsite();
		// All four conditions must hold: a non-blank site, desktop support, and support for the
		// browse action.
		return site != null && site.trim().length() > 0 && Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
	}

	public static boolean isLinkEnabled() {
		return isAvailable();
	}

	public void actionPerformed(ActionEvent e) {
		try {
			String site = getWebsite().trim();
			Desktop.getDesktop().browse(new URI(site.contains("://") ? site : "http://" + site));
		} catch (Exception ex) {
			// Any failure is only logged; the user sees no message.
			logger.warn("Cannot open the web site", ex);
		}
	}
}
