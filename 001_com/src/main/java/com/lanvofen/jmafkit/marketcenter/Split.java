/*
 * Stores a split date with its numerator and denominator and precomputes their quotient.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.util.DateTime;

/**
 * Object holding data about a symbol split.
 *
 */
final class Split
{
    public final DateTime date;

    public final int numerator;

    public final int denominator;

    public double ratio;

    public Split(DateTime date, int numerator, int denominator)
    {
        this.date = date;
        this.numerator = numerator;
        this.denominator = denominator;

        // The cast makes the division floating-point: 3 and 2 give 1.5, and a zero denominator
        // gives infinity or NaN rather than an exception.
        ratio = (double) this.numerator / this.denominator;
    }
}
