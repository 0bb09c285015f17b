/*
 * Holds one option contract: its symbol, strike price, expiry date cut down to year, month and
 * day, and a type byte tested by isCall and isPut.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.util.DateTime;

/**
 * Immutable object holding information about actual option (not option info).
 *
 */
final class OptionData
{
    public final String symbol;
    public final double strikePrice;
    public final DateTime date;
    private final byte optionType;

    public OptionData(String name, DateTime fullDate, double strikePrice, byte callOrPut)
    {
        this.symbol = name;
        // Only year, month and day of fullDate are passed on to the stored DateTime.
        this.date = new DateTime(fullDate.getYear(), fullDate.getMonth(), fullDate.getDay());
        this.strikePrice = strikePrice;
        this.optionType = callOrPut;
    }

    /**
     * Any byte other than 99 or 112 makes both isCall and isPut return false.
     */
    public boolean isCall()
    {
        return optionType == 99;
    }

    public boolean isPut()
    {
        return optionType == 112;
    }
}
