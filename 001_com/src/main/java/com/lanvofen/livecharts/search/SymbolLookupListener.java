package com.lanvofen.livecharts.search;

/**
 * Receives the looked-up symbols as one string; per the parameter name, they are
 * ampersand-delimited.
 */
public interface SymbolLookupListener {
	
	/**
	 * Pass the looked up symbols to the calling application.
	 * @param pAmpersandDelimiter List of symbols.
	 */
	public void setSymbols(String pAmpersandDelimiter);

}
