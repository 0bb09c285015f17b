/*
 * Supplies tooltip text for a value shown in an active field.
 */
package com.lanvofen.jmaf;

import com.lanvofen.jmaf.tuple.ActiveField;

public interface ActiveFieldToolTipProvider {
	String getToolTip(ActiveField activeField, Object value);
}
