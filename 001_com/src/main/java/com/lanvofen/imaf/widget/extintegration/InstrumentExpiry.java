/*
 * Pairs an Instrument with an expiry string and, for options, a call or put type and strike;
 * equality and hashing use a case-insensitive string such as exchange/name/expiry/C/1200, built by
 * toString.
 */
package com.lanvofen.imaf.widget.extintegration;

public class InstrumentExpiry {
	public InstrumentExpiry(Instrument instrument, String expiryDate) {
		// Futures-style entries get OptionType.NONE and a NaN strike, which toString and
		// getExpiryPart then leave out.
		this(instrument, expiryDate, OptionType.NONE, Double.NaN);
	}
	
	/**
	 * optionType must not be null, since getExpiryPart and toString call type() on it whenever it
	 * is not NONE.
	 */
	public InstrumentExpiry(Instrument instrument, String expiryDate, OptionType optionType, double strikePrice) {
		this.instrument = instrument;
		this.expiryDate = expiryDate == null ? "" : expiryDate;
		this.optionType = optionType;
		this.strikePrice = strikePrice;
	}

	public Instrument getInstrument() { return instrument; } 
	public String getExchange() { return instrument.getExchange(); }
	public String getInstrumentCode() { return instrument.getInstrumentCode(); }
	public String getInstrumentName() { return instrument.getInstrumentName(); }
	public String getExpiryDate() { return expiryDate; }
	/**
	 * No slash separates expiry from type, and the strike prints as a raw double, so a 1200 call
	 * gives expiryDate + "C/1200.0", unlike toString.
	 */
	public String getExpiryPart() { return expiryDate.concat(getOptionType() != OptionType.NONE ? (optionType.type() + "/" + strikePrice) : ""); }
	public OptionType getOptionType() { return optionType; }
	public double getStrikePrice() { return strikePrice; }

	private String getPatsFormatStrikePrice() {
		//if the strike price is an integer (no fractional part) there will be no decimal point,
		//otherwise there will
		if (Math.round(strikePrice) == strikePrice) {
			return Integer.toString((int)(strikePrice));
		}
		else
			return Double.toString(strikePrice);
	}
	
	public final boolean equals(Object obj) {
		if (obj == null || !(obj instanceof InstrumentExpiry))
			return false;
		
		if (toString().equalsIgnoreCase(obj.toString()))
			return true;
		
		return false;
	}

	public final String toString() {
		// A whole-number strike keeps no ".0" here, so "X/Y/DEC/C/1200" is produced where
		// getExpiryPart would give "DECC/1200.0".
		return instrument.toString().concat("/").concat(expiryDate).concat(getOptionType() != OptionType.NONE ? ("/" + optionType.type() + "/" + getPatsFormatStrikePrice()) : "");
	}

	public final int hashCode() {
		// Case-folded to stay consistent with the case-insensitive equals.
		return Instrument.hashIgnoringCase(toString());
	}

	public enum OptionType {
		NONE(' '), CALL('C'), PUT('P');

		OptionType(char type) {
			this.type = type;
		}

		public final char type() {
			return type;
		}

		
		public static OptionType fromType(String sType) {
			// Matching is exact and case-sensitive, so "c", null or any other text gives NONE.
			if ("C".equals(sType)) {
				return CALL;
			} else if ("P".equals(sType)) {
				return PUT;
			} else {
				return NONE;
			}
		}
		
		private final char type;
	}
	
	private final Instrument instrument;
	private final String expiryDate;
	private final OptionType optionType;
	private final double strikePrice;
}
