/*
 * JDialog that disposes itself when its close button is used, releasing its native resources,
 * instead of only hiding as JDialog does by default.
 */
package com.peltalor.swingext.desktop;

import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.JDialog;

/**
 * A dialog of the desktop, closed (disposed) by its window close button.
 */
public class DesktopDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public DesktopDialog(Frame owner, String title, boolean modal) throws HeadlessException {
		super(owner, title, modal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
}
