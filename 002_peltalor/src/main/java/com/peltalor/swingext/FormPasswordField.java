/*
 * Password field that selects its whole content when it gains focus, so typing after tabbing in
 * replaces the old password instead of appending to it.
 */
package com.peltalor.swingext;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * A password field of a form; its text is selected when it gains the focus.
 */
public class FormPasswordField extends PasswordField {

	private static final long serialVersionUID = 1L;

	public FormPasswordField() {
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				selectAll();
			}
		});
	}
}
