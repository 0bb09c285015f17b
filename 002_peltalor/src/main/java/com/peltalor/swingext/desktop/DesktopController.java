/*
 * Eagerly created singleton holding a main desktop context and an optional active one, with every
 * field access synchronized. The main context starts as a context with no component.
 * getActiveContext falls back to the main context while no active one is set, and the remaining
 * getters only delegate.
 */
package com.peltalor.swingext.desktop;

/**
 * Keeps the application's desktops: the main one and the one in use. Until a main window is
 * registered the main desktop is one without a window.
 */
public class DesktopController {

	private static final DesktopController INSTANCE = new DesktopController();

	private DesktopContext mainContext = new DesktopContext(null);
	private DesktopContext activeContext;

	public static DesktopController getInstance() {
		return INSTANCE;
	}

	public synchronized void setMainContext(DesktopContext context) {
		mainContext = context;
	}

	public synchronized DesktopContext getMainFrame() {
		return mainContext;
	}

	public DesktopContext getMainWindow() {
		return getMainFrame();
	}

	/**
	 * The desktop in use: the one last activated, else the main one.
	 */
	public synchronized DesktopContext getActiveContext() {
		// Setting the active context back to null restores the fallback to the main desktop.
		return activeContext != null ? activeContext : mainContext;
	}

	public synchronized void setActiveContext(DesktopContext context) {
		activeContext = context;
	}

	/**
	 * The window manager of the desktop in use (it knows the active window).
	 */
	public DesktopContext getWindowManager() {
		return getActiveContext();
	}
}
