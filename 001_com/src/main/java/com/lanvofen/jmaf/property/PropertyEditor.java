/*
 * Editor that checks its input, applies the changes and is disposed when finished.
 */
package com.lanvofen.jmaf.property;

public interface PropertyEditor
{
	public boolean isInputValid();

	public void applyChanges();

	public void dispose();
}
