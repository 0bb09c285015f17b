/*
 * Base for tool-window content with context help. The constructor calls the subclass's init and
 * then enables help under getHelpId. configureWindow wraps the pane in its own frame, made only
 * once. From then on, location, bounds, listeners, title and dispose work on that frame.
 * closeTicket can store the frame's bounds under a user node named after the class, and
 * loadPreferences restores the stored location.
 */
package com.peltalor.generalgui.ui.comp;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.util.help.HelpIdProvider;
import com.peltalor.util.help.HelpManager;

/**
 * The content of a tool window (e.g. an order ticket) with context help. init() runs first in the
 * constructor, before the subclass's own constructor body. configureWindow puts the pane in its
 * own frame; from then on location, bounds and window listeners are the frame's.
 */
public abstract class HelpEnabledWindowPane extends JPanel implements HelpIdProvider {

	private static final long serialVersionUID = 1L;

	private JFrame window;
	private String title;

	protected HelpEnabledWindowPane() {
		// Runs inside the superclass constructor: the subclass's field initializers have not run
		// yet, so init cannot rely on them, and they may overwrite what init assigns.
		init();
		HelpManager help = SessionContext.getInstance().getHelpManager();
		if (help != null)
			help.enableHelp(this, getHelpId());
	}

	/**
	 * Builds what the subclass's constructor needs.
	 */
	protected abstract void init();

	public String getHelpId() {
		return getClass().getSimpleName();
	}

	/**
	 * Whether the pane may float in a window of its own outside the desktop.
	 */
	public boolean isFloatable() {
		return true;
	}

	/**
	 * Puts the pane in its frame (made once) and sets whether the frame can be resized. Closing
	 * the frame disposes the pane.
	 */
	public void configureWindow(boolean resizable) {
		// The frame is made on the first call only; later calls change just whether it can be
		// resized.
		if (window == null) {
			window = new JFrame(title);
			window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			window.setContentPane(this);
			// Closing the frame goes through dispose, which subclasses may override.
			window.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					dispose();
				}
			});
			// Sizes the new frame to the pane's preferred size.
			window.pack();
		}
		window.setResizable(resizable);
	}

	public JFrame getWindow() {
		return window;
	}

	public void setTitle(String title) {
		this.title = title;
		if (window != null)
			window.setTitle(title);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Lays the pane out again and fits its window to it.
	 */
	public void refreshLayout() {
		revalidate();
		if (window != null)
			window.pack();
		repaint();
	}

	@Override
	public Point getLocation() {
		// Once a frame exists, the frame's screen position is reported instead of the panel's
		// position inside it.
		return window != null ? window.getLocation() : super.getLocation();
	}

	@Override
	public void setLocation(Point p) {
		if (window != null)
			window.setLocation(p);
		else
			super.setLocation(p);
	}

	@Override
	public Rectangle getBounds() {
		// This is what savePreferences stores, so it holds the frame's bounds once the frame
		// exists.
		return window != null ? window.getBounds() : super.getBounds();
	}

	public void addWindowListener(WindowListener l) {
		// Before configureWindow the listener is not kept, so it must be added after the frame is
		// made.
		if (window != null)
			window.addWindowListener(l);
	}

	public void removeWindowListener(WindowListener l) {
		if (window != null)
			window.removeWindowListener(l);
	}

	/**
	 * Stores the window's place and size.
	 */
	protected void savePreferences(Preferences preferences) throws BackingStoreException {
		Rectangle r = getBounds();
		preferences.putInt("x", r.x);
		preferences.putInt("y", r.y);
		preferences.putInt("width", r.width);
		preferences.putInt("height", r.height);
	}

	/**
	 * Puts the window back where it was stored, when a place is stored.
	 */
	protected void loadPreferences(Preferences preferences) throws BackingStoreException {
		// Integer.MIN_VALUE marks a missing value, and both coordinates must be stored for the
		// window to be moved.
		int x = preferences.getInt("x", Integer.MIN_VALUE);
		int y = preferences.getInt("y", Integer.MIN_VALUE);
		if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE)
			setLocation(new Point(x, y));
	}

	/**
	 * Closes the ticket; with remember set its state is stored first under the user's node of
	 * the class.
	 */
	public void closeTicket(boolean remember) {
		if (remember) {
			try {
				// The node is named after the concrete class's simple name, so all tickets of one
				// class share a single stored place.
				savePreferences(com.peltalor.util.config.Config.getUserNode().node(getClass().getSimpleName()));
			} catch (BackingStoreException e) {
				// the ticket closes anyway
			}
		}
		// The window closes even when storing the preferences failed.
		dispose();
	}

	/**
	 * Closes the window; its place stays readable.
	 */
	public void dispose() {
		if (window != null)
			window.dispose();
	}
}
