package com.lanvofen.jmaf.util;

import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

/**
 * <code>StringWithListener</code> is a class that aims to provide an easy way to listen to a string value changes.
 * 
 * See {@link RString}
 * 
 */
public final class StringWithListener {

	private String value;
	private FastVector listeners = new FastVector();

	/**
	 * Constructs a listenable string.
	 * 
	 * @param s initial value
	 */
	public StringWithListener(final String s) {
		if (Debug.parametersChecked) {
			// The value is kept non-null while parameter checks are on.
			Debug.ifParametersChecked(s != null);
		}
		value = s;
	}

	/**
	 * @return the current string value
	 */
	public final String getString() {
		return value;
	}

	/**
	 * Sets the current value.
	 * 
	 * @param v assigned value
	 */
	public final void setString(final String v) {
		if (Debug.parametersChecked) {
			Debug.ifParametersChecked(v != null);
		}
		// An equal value returns early. A null v fails the check or throws here.
		if (v.equals(value)) {
			return;
		}
		value = v;

		for (int i = 0, size = listeners.itemCount(); i < size; ++i) {
			listeners.get(i);
		}
	}
}
