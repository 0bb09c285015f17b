/*
 * Mutable holder for one desktop: a fixed anchor component, which may be null, and the last active
 * managed window, which is null until setActiveWindow is called.
 */
package com.peltalor.swingext.desktop;

import java.awt.Component;

/**
 * One desktop (a main window and the windows opened on it): the component dialogs are anchored
 * to and the window the user worked in last.
 */
public class DesktopContext {

	private final Component component;
	private ManagedWindow activeWindow;

	public DesktopContext(Component component) {
		this.component = component;
	}

	/**
	 * The component dialogs of this desktop are placed over; null for a desktop without a window.
	 */
	public Component getComponent() {
		return component;
	}

	public ManagedWindow getActiveWindow() {
		return activeWindow;
	}

	public void setActiveWindow(ManagedWindow window) {
		activeWindow = window;
	}
}
