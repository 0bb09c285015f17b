/*
 * Keeps one process-wide list of windows, guarded by the instance's lock. register adds a window
 * once and attaches a close listener that takes it out again. getWindows hands out a copy, so
 * callers can iterate while windows open or close.
 */
package com.peltalor.eetrader.ui.toolbar;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * The application windows that show the toolbar. A window leaves the registry when it is closed.
 */
public class ToolbarRegistry {

	private static final ToolbarRegistry INSTANCE = new ToolbarRegistry();

	private final List<Window> windows = new ArrayList<Window>();

	public static ToolbarRegistry getInstance() {
		return INSTANCE;
	}

	public synchronized void register(final Window window) {
		if (window == null || windows.contains(window))
			return;
		windows.add(window);
		// Only windowClosed, which comes after a dispose, removes the entry; a window that is
		// merely hidden stays listed.
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				unregister(window);
				window.removeWindowListener(this);
			}
		});
	}

	public synchronized void unregister(Window window) {
		windows.remove(window);
	}

	public synchronized List<Window> getWindows() {
		return new ArrayList<Window>(windows);
	}
}
