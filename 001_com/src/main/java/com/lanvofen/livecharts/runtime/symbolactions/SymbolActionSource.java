/*
 * An immutable pair of strings handed to actions: the symbol they act on and an optional extra
 * attribute, which is null when the one-argument constructor is used.
 */
package com.lanvofen.livecharts.runtime.symbolactions;

public final class SymbolActionSource
{
    private String symbolAttribute;
    private String additionalAttribute;

    public SymbolActionSource(String symbolAttribute)
    {
        this(symbolAttribute, null);
    }

    public SymbolActionSource(String symbolAttribute, String additionalAttribute)
    {
        this.symbolAttribute = symbolAttribute;
        this.additionalAttribute = additionalAttribute;
    }

    public final String getSymbolAttribute()
    {
        return symbolAttribute;
    }

    public final String getAdditionalAttribute()
    {
        return additionalAttribute;
    }
}
