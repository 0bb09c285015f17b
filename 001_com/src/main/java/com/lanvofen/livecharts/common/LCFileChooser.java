/*
 * A JFileChooser with a custom UI that shares one remembered directory across every instance. The
 * constructors that take no directory start in lastDirectory, which is null at first, so
 * JFileChooser falls back to its default directory. createDialog places the chooser in a
 * CommonDialog, and hiding that dialog saves the chooser's current directory for the next chooser.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.ui.LCFileChooserUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.accessibility.AccessibleContext;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * 
 * <code>LCFileChooser</code> see {@link #createDialog(Component)} for
 * explanation
 */
public final class LCFileChooser extends JFileChooser {

	/**
	 * This static field is written only by the setVisible override in createDialog.
	 */
	private static File lastDirectory = null;

	public LCFileChooser() {
		super(lastDirectory);
		applyCustomUI();
	}

	public LCFileChooser(final String currentDirectoryPath) {
		super(currentDirectoryPath);
		applyCustomUI();
	}

	public LCFileChooser(final File currentDirectory) {
		super(currentDirectory);
		applyCustomUI();
	}

	public LCFileChooser(boolean multiSel) {
		super(lastDirectory);
		setMultiSelectionEnabled(multiSel);
		applyCustomUI();
	}

	private void applyCustomUI() {
		// Installed after the superclass constructor has finished, which replaces the UI that
		// JFileChooser installed.
		setUI(new LCFileChooserUI(this));
	}

	/*
	 * Overriding the default implementation of createDialog to place the chooser
	 * in a CommonDialog; the current directory is remembered when the dialog is
	 * hidden and used by the next chooser.
	 */
	protected final JDialog createDialog(final Component parent) {
		String title = getUI().getDialogTitle(this);
		putClientProperty(AccessibleContext.ACCESSIBLE_DESCRIPTION_PROPERTY, title);

		JDialog dialog = new CommonDialog(title) {

			@Override
			protected final void onConfirm() {
			}

			public final void setVisible(boolean visible) {
				super.setVisible(visible);
				if (!visible) {
					// Saves the directory on every hide, whether the user approved or cancelled.
					lastDirectory = getCurrentDirectory();
				}
			}
		};
		dialog.setComponentOrientation(this.getComponentOrientation());

		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		// The chooser fills the dialog, so resizing the dialog resizes the chooser.
		contentPane.add(this, BorderLayout.CENTER);

		dialog.setResizable(true);

		dialog.pack();
		dialog.setLocationRelativeTo(parent);

		return dialog;
	}

	public final Icon getIcon(final File f) {
		// A null file, or any file that is not a directory, gets the file icon.
		if (f != null && f.isDirectory()) {
			return ResourceManager.folderStateIcon.getIcon();
		} else {
			return ResourceManager.fileStateIcon.getIcon();
		}
	}
}
