package com.lanvofen.jmaf.symbolconverter;

/**
 * Converts a symbol using the given extensions and reports to a listener.
 */

public interface SymbolConverter {

    /**
     * Results are delivered through the listener rather than returned.
     */
    public void convert(String barSummarySymbol,  String[] extensions, SymbolConvertListener listener);
}
