/*
 * Panel pairing a text component with a narrow "..." button at its east edge. The button hands the
 * field's current text to the subclass's showHelper, and the subclass later calls helperComplete
 * to write back a result and return focus. The button's enabled state combines the panel's enabled
 * state with a separate helper flag.
 */
package com.peltalor.swingext;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * A field with a small helper button at its end. Pressing the button calls showHelper with the
 * field's text; the helper ends by calling helperComplete with the value to put in the field (null
 * keeps the text).
 */
public abstract class HelperField extends JPanel {

	private static final long serialVersionUID = 1L;

	protected final JTextComponent field;
	protected final JButton button;
	private boolean helperEnabled = true;

	public HelperField(JTextComponent field) {
		super(new BorderLayout());
		this.field = field;
		button = new JButton(new BasicAction("...") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// The text is read at click time through the outer instance, so the helper always
				// starts from what is currently typed.
				showHelper(HelperField.this.field.getText());
			}
		});
		button.setMargin(new Insets(0, 2, 0, 2));
		add(field, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
	}

	/**
	 * Opens the helper, starting from the given value.
	 */
	protected abstract void showHelper(Object inDefaultValue);

	/**
	 * Ends the helper; a non-null value replaces the field's text.
	 */
	protected void helperComplete(Object value) {
		if (value != null)
			field.setText(value.toString());
		// Focus returns to the field even when the value is null.
		field.requestFocus();
	}

	public JTextComponent getField() {
		return field;
	}

	public void setButtonFocusable(boolean focusable) {
		button.setFocusable(focusable);
	}

	/**
	 * Enables the helper button while the panel is enabled.
	 */
	public void setHelperEnabled(boolean enabled) {
		helperEnabled = enabled;
		// Enabling the helper while the panel is disabled keeps the button off; a later
		// setEnabled(true) turns it on because the flag is remembered.
		button.setEnabled(enabled && isEnabled());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		button.setEnabled(enabled && helperEnabled);
	}
}
