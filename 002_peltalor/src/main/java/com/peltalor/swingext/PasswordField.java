/*
 * Password field sized to FormTextField.DEFAULT_COLUMNS. Copy and cut only beep and leave the
 * clipboard untouched, while paste keeps its inherited behaviour.
 */
package com.peltalor.swingext;

import javax.swing.JPasswordField;

/**
 * A password field of the standard form width; its text cannot be copied or cut out.
 */
public class PasswordField extends JPasswordField {

	private static final long serialVersionUID = 1L;

	public PasswordField() {
		super(FormTextField.DEFAULT_COLUMNS);
	}

	@Override
	public void copy() {
		getToolkit().beep();
	}

	@Override
	public void cut() {
		getToolkit().beep();
	}
}
