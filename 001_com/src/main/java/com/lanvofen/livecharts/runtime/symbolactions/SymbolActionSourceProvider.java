/*
 * Supplies the current SymbolActionSource; actions query it each time they run, so the symbol may
 * change after they are built.
 */
package com.lanvofen.livecharts.runtime.symbolactions;

public interface SymbolActionSourceProvider
{
    public SymbolActionSource getSymbolActionSource();
}
