/*
 * Holds one suggestion: symbol, description, exchange, instrument type and subtype. It is built
 * directly or from one JSON result object with short keys, and renders itself through a
 * MessageFormat pattern for column display.
 */
package com.lanvofen.livecharts.utils.autocomplete;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public final class SymbolAutocompleteInfo {

	/**
	 * Fields default to "", so a missing optional key formats as empty text, which fitColumns
	 * treats as no content.
	 */
	private String symbol = "";
	private String description = "";
	private String exchange = "";
	private String instrumentType = "";
	private String instrumentSubtype = "";

	/**
	 * Exchange, instrument type and subtype stay "".
	 */
	public SymbolAutocompleteInfo(String symbol, String description) {
		this.symbol = symbol;
		this.description = description;
	}

	public SymbolAutocompleteInfo(String symbol, String description, String exchange, String instrumentType,
			String instrumentSubtype) {
		this.symbol = symbol;
		this.description = description;
		this.exchange = exchange;
		this.instrumentType = instrumentType;
		this.instrumentSubtype = instrumentSubtype;
	}

	/**
	 * A null source leaves every field "".
	 */
	public SymbolAutocompleteInfo(JSONObject source) throws JSONException {
		if (source == null)
			return;

		// "t" is required; if it is absent, getString throws and the exception leaves the
		// constructor, ending the whole autocomplete response in its catch block.
		symbol = source.getString("t");
		// Each optional key has its own try, so a failure on one is printed and leaves only that
		// field empty.
		try {
			if (source.has("d"))
				description = source.getString("d");
			else if ( source.has("n") )	// fall back to the name when no description is given
				description = source.getString("n");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (source.has("e"))
				exchange = source.getString("e");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (source.has("it"))
				instrumentType = source.getString("it");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (source.has("is"))
				instrumentSubtype = source.getString("is");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final String getSymbol() {
		return symbol;
	}

	public final String getDesc() {
		return description;
	}

	public final String getExchange() {
		return exchange;
	}

	public final String getInstrumentType() {
		return instrumentType;
	}

	public final String getInstrumentSubtype() {
		return instrumentSubtype;
	}

	@Override
	public final String toString() {
		// Returns only the symbol, so anything rendering this object as plain text shows the
		// symbol.
		return symbol;
	}

	/**
	 * Placeholders {0} to {4} are symbol, description, exchange, type and subtype; for example
	 * "{0} ({2})" with symbol "AB" and exchange "X" gives "AB (X)".
	 */
	public final String format2(String format) {
		return new MessageFormat(format).format(new String[] { symbol, description, exchange, instrumentType,
				instrumentSubtype });
	}
}
