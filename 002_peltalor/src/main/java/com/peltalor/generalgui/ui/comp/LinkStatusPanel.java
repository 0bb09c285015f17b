/*
 * Loads the five connection-state icons into a shared static array, indexed by the state
 * constants. Loading happens once at class initialisation and again on each reload.
 */
package com.peltalor.generalgui.ui.comp;

import javax.swing.Icon;
import javax.swing.JPanel;

import com.peltalor.swingext.ButtonIcons;
import com.peltalor.swingext.GuiUtils;

/**
 * Shows the state of the connections. linkImages holds the state icons: 0 unknown, 1 connecting,
 * 2 degraded, 3 available, 4 not available.
 */
public class LinkStatusPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public static final int UNKNOWN = 0, CONNECTING = 1, DEGRADED = 2, AVAILABLE = 3, UNAVAILABLE = 4;
	/**
	 * %d is filled with the state index 0 to 4, one image per state.
	 */
	private static final String IMAGE_PATH = "/com/peltalor/generalgui/images/link%d.gif";

	public static final Icon[] linkImages = new Icon[5];

	static {
		reload();
	}

	/**
	 * Loads the state icons again, into the same array.
	 */
	public static void reload() {
		// The same array is refilled, so code holding a reference to linkImages sees the new
		// icons.
		for (int i = 0; i < linkImages.length; i++)
			linkImages[i] = ButtonIcons.loadIcon(GuiUtils.getResource(String.format(IMAGE_PATH, Integer.valueOf(i))));
	}
}
