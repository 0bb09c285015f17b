/*
 * Receives suggestions together with the text they were found for.
 */
package com.lanvofen.livecharts.utils.autocomplete;

public interface SymbolAutocompleteCommand {

	void onSymbolsFound(SymbolAutocompleteInfo[] symbols, String forText);
}
