package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;

/**
 * A basic implementation of {@link OpinionInfoListener}.
 * 
 * @see {@link OpinionInfoListener}.
 * 
 */
public final class SimpleStatusDescription implements OpinionInfoListener {

	/**
	 * Shown as the status description through toString. It is not checked, so it may be null.
	 */
	private String text;

	public SimpleStatusDescription(final String text) {
		this.text = text;
	}

	@Override
	public final String toString() {
		return text;
	}
}
