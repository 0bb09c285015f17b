/*
 * Wraps a symbol string; it equals another RawSymbolName exactly but equals a plain String
 * ignoring case, and hashes the upper-cased symbol.
 */
package com.lanvofen.jmaf;

public class RawSymbolName {
	public RawSymbolName(String symbol) { this.symbol = symbol; }

	public final String toString() { return symbol; }

	public final boolean equals(Object obj) {
		if (obj instanceof RawSymbolName)
			return symbol.equals(((RawSymbolName)obj).toString());
		else if (obj instanceof String)
			return symbol.equalsIgnoreCase((String)obj);
		else
			return false;
	}

	public final int hashCode() {
		// For consistency with equals() [equalsIgnoreCase]
		return symbol.toUpperCase().hashCode();
	}

	private String symbol;
}
