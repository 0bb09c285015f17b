/*
 * Turns a cell's text into a display label; the label text INVALID_TOKEN marks a cell in error.
 */
package org.raltatix.core;

import javax.swing.JLabel;

public interface ColumnRenderer {
	public static final String INVALID_TOKEN = "##############";
	public JLabel render(String value);
}
