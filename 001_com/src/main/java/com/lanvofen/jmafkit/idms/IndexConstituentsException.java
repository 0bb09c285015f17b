/*
 * Checked error raised while fetching or parsing index data, with an optional cause.
 */
package com.lanvofen.jmafkit.idms;

public final class IndexConstituentsException extends Exception {

	public IndexConstituentsException(String message, Throwable cause) {
		super(message, cause);
	}

	public IndexConstituentsException(String s) {
		super(s);
	}
}
