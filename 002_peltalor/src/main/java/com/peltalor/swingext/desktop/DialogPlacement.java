/*
 * Positions windows in one of two ways: centred on the graphics environment's maximum window
 * bounds, or centred over a showing owner and then clamped to those bounds.
 */
package com.peltalor.swingext.desktop;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Where dialogs go on the screen.
 */
public final class DialogPlacement {

	private DialogPlacement() {
	}

	/**
	 * Centres the window on the screen's usable area.
	 */
	public static void center(Window window) {
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		window.setLocation(screen.x + (screen.width - window.getWidth()) / 2,
				screen.y + (screen.height - window.getHeight()) / 2);
	}

	/**
	 * Centres the window over its owner when the owner is showing, else on the screen; the window
	 * is kept inside the screen.
	 */
	public static void place(Window window) {
		Window owner = window.getOwner();
		if (owner == null || !owner.isShowing()) {
			center(window);
			return;
		}
		Point p = owner.getLocationOnScreen();
		int x = p.x + (owner.getWidth() - window.getWidth()) / 2;
		int y = p.y + (owner.getHeight() - window.getHeight()) / 2;
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Clamps the window into the area. For example, with an area of 0,0,1920x1040, an owner at
		// x 1800 that is 400 wide and a window 300 wide, x 1850 becomes 1620. If the window is
		// larger than the area, the max applied last puts its edge at the area's left.
		x = Math.max(screen.x, Math.min(x, screen.x + screen.width - window.getWidth()));
		y = Math.max(screen.y, Math.min(y, screen.y + screen.height - window.getHeight()));
		window.setLocation(x, y);
	}

	public static void placeDialog(Window window) {
		place(window);
	}
}
