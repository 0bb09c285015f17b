/*
 * Both the constructor and setText put a single space in place of null or empty text. Unlike an
 * empty label, a space still has a line's height.
 */
package com.peltalor.swingext;

import javax.swing.JLabel;

/**
 * A label for status and information messages. An empty or null text keeps the label's height,
 * so the layout does not jump when messages come and go.
 */
public class MessageLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public MessageLabel() {
		super(" ");
	}

	@Override
	public void setText(String text) {
		super.setText(text == null || text.length() == 0 ? " " : text);
	}
}
