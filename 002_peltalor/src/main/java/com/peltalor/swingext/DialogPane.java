/*
 * Option pane whose dialogs wrap long message strings at 80 characters. The static helpers build a
 * pane, show it in a modal dialog from createDialog, and read back the choice once the dialog
 * closes.
 */
package com.peltalor.swingext;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * The application's option pane: message, confirmation and option dialogs. Long texts wrap.
 */
public class DialogPane extends JOptionPane {

	private static final long serialVersionUID = 1L;

	private static final int MAX_CHARACTERS_PER_LINE = 80;

	public DialogPane(Object message, int messageType, int optionType) {
		super(message, messageType, optionType);
	}

	@Override
	public int getMaxCharactersPerLineCount() {
		// The option pane's UI reads this limit when laying out String messages and breaks longer
		// lines.
		return MAX_CHARACTERS_PER_LINE;
	}

	public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
		DialogPane pane = new DialogPane(message, messageType, DEFAULT_OPTION);
		pane.createDialog(parent, title).setVisible(true);
	}

	/**
	 * Returns the chosen option (OK_OPTION, CANCEL_OPTION, ...) or CLOSED_OPTION.
	 */
	public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
		DialogPane pane = new DialogPane(message, QUESTION_MESSAGE, optionType);
		pane.createDialog(parent, title).setVisible(true);
		Object value = pane.getValue();
		// getValue holds an Integer only when a button was pressed; closing the window leaves a
		// null or non-Integer value, which is mapped to CLOSED_OPTION.
		return value instanceof Integer ? ((Integer) value).intValue() : CLOSED_OPTION;
	}
}
