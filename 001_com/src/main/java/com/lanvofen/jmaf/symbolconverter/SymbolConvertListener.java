/*
 * Holds a symbol extension converter and a symbol, and convert hands its argument, not the stored
 * symbol field, to the converter's onConverted.
 */
package com.lanvofen.jmaf.symbolconverter;

import com.lanvofen.livecharts.runtime.symext.SymbolExtensionConverter;

/**
 * Forwards converted symbols to a symbol extension converter.
 */

public class SymbolConvertListener
{
    public SymbolExtensionConverter converter;
    public String symbol;

    public void convert(String symbol)
    {
        converter.onConverted(symbol);
    }





    public SymbolConvertListener(SymbolExtensionConverter converter, String symbol)
    {
        this.converter = converter;
        this.symbol    = symbol;
    }
    /**
     * This package-private constructor leaves converter null, so convert throws
     * NullPointerException until converter is assigned.
     */
    SymbolConvertListener()
    {

    }
}
