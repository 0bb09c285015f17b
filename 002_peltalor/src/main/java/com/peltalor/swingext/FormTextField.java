/*
 * Form text field with a 15-column default width, a width PasswordField reuses. On focus gain all
 * text is selected, so new typing replaces the old value.
 */
package com.peltalor.swingext;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * A text field of a form: a standard width, and its text selected when it gains the focus.
 */
public class FormTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_COLUMNS = 15;

	public FormTextField() {
		super(DEFAULT_COLUMNS);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				selectAll();
			}
		});
	}
}
