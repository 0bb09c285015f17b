/*
 * Holds one double price, which is NaN when built without an argument.
 */
package com.lanvofen.jmaf.util;

public class ConstPrice
{
    protected double value;

    public ConstPrice()
    {
        this.value = Double.NaN;
    }

    public ConstPrice(double value)
    {
        this.value = value;
    }

    public double getValue()
    {
        return value;
    }
}
