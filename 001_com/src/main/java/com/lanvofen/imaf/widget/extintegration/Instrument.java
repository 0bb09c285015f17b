/*
 * Immutable instrument identity made of exchange, name and code; equality and hashing use the
 * "exchange/name" string with case ignored, and sorting uses the name alone.
 */
package com.lanvofen.imaf.widget.extintegration;

public class Instrument implements Comparable {
	public Instrument(String exchange, String instrumentName, String instrumentCode) {
		// Nulls become empty strings, so toString, equals and hashCode never meet a null field; a
		// null exchange and name give "/".
		this.exchange = exchange == null ? "" : exchange;
		this.instrumentName = instrumentName == null ? "" : instrumentName;
		this.instrumentCode = instrumentCode == null ? "" : instrumentCode;
	}

	public String getExchange() { return exchange; }
	public String getInstrumentName() { return instrumentName; }
	public String getInstrumentCode() { return instrumentCode; }

	public final boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Instrument))
			return false;

		// The code plays no part, so two instruments with different codes but names like
		// "LME/Copper" and "lme/COPPER" are equal.
		if (toString().equalsIgnoreCase(obj.toString()))
			return true;
		
		return false;
	}

	public final String toString() {
		return exchange.concat("/").concat(instrumentName);
	}

	public final int hashCode() {
		return hashIgnoringCase(toString());
	}

	/**
	 * Folds case per code point, so strings equal ignoring case share a hash code.
	 */
	static int hashIgnoringCase(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			// Upper- then lower-casing folds 'A' and 'a' both to 97, so each case variant adds the
			// same term.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
			// Steps by the code point's width, so a surrogate pair is folded once as a whole
			// rather than as two halves.
			i += Character.charCount(cp);
		}
		return h;
	}

	public final int compareTo(Object obj) {
		// Orders by name only, upper-cased, so instruments on different exchanges with the same
		// name compare as 0.
		return instrumentName.toUpperCase().compareTo(((Instrument)obj).getInstrumentName().toUpperCase());
	}

	private final String exchange;
	private final String instrumentName;
	private final String instrumentCode;
}
