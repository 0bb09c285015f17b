/*
 * Immutable pair of from and to symbols, stored exactly as passed, null included.
 */
package com.lanvofen.jmafkit.marketcenter;

final class ForwardRollData
{
    public final String fromSymbol;
    public final String toSymbol;

    public ForwardRollData( String fromSymbol, String toSymbol )
    {
        this.fromSymbol = fromSymbol;
        this.toSymbol = toSymbol;
    }
}
