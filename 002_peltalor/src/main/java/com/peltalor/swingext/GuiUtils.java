/*
 * Static helpers for class path resources, screen geometry and window ancestry. Screen bounds are
 * read once from the graphics environment and cached in a shared array until reload clears it. All
 * access to that cache is synchronized, so a reload and a lookup never interleave.
 */
package com.peltalor.swingext;

import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * Helpers for resources, windows and screens.
 */
public final class GuiUtils {

	private static Rectangle[] screens;

	private GuiUtils() {
	}

	/**
	 * A class path resource, e.g. "/com/peltalor/generalgui/images/lockScreen.png"; null when
	 * missing.
	 */
	public static URL getResource(String path) {
		// Class.getResource treats a path without a leading slash as relative to this class's
		// package, so "images/a.png" becomes "/images/a.png" to resolve from the class path root.
		return GuiUtils.class.getResource(path.startsWith("/") ? path : "/" + path);
	}

	/**
	 * Forgets what was read from the environment (the screen layout), so it is read again.
	 */
	public static synchronized void reload() {
		screens = null;
	}

	private static synchronized Rectangle[] getScreens() {
		if (screens == null) {
			if (GraphicsEnvironment.isHeadless()) {
				// A headless environment has no screen devices, so a single 1024x768 rectangle at
				// the origin is used.
				screens = new Rectangle[] { new Rectangle(0, 0, 1024, 768) };
			} else {
				GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
				screens = new Rectangle[devices.length];
				for (int i = 0; i < devices.length; i++)
					screens[i] = devices[i].getDefaultConfiguration().getBounds();
			}
		}
		return screens;
	}

	public static int getScreenCount() {
		return getScreens().length;
	}

	/**
	 * The index of the screen holding the point; 0 (the first screen) for null or a point off all
	 * screens.
	 */
	public static int getScreenIndex(Point location) {
		if (location != null) {
			Rectangle[] all = getScreens();
			for (int i = 0; i < all.length; i++)
				if (all[i].contains(location))
					return i;
		}
		return 0;
	}

	public static Rectangle getScreenBounds(int screen) {
		// Returns a copy so callers cannot alter the cached bounds; an index outside 0 to
		// getScreenCount()-1 throws ArrayIndexOutOfBoundsException.
		return new Rectangle(getScreens()[screen]);
	}

	public static Component getRootComponent(Component c) {
		return SwingUtilities.getRoot(c);
	}

	public static Window getParentWindow(Component c) {
		// A null component gives null, and a window is returned as itself.
		if (c == null || c instanceof Window)
			return (Window) c;
		return SwingUtilities.getWindowAncestor(c);
	}
}
