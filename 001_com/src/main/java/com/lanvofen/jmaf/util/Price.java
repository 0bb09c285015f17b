package com.lanvofen.jmaf.util;

public class Price extends ConstPrice {

    public Price() {
    }

    public Price(final double d) {
        super(d);
    }

    public void setTo(final double d) {
        value = d;
    }

    public void setTo(final ConstPrice other) {
        value = other.value;
    }

    @Override
    public final String toString() {
        return Double.toString(value);
    }

    /**
     * Returns a maximum of <code>d0</code>, and <code>d1</code>. If d0 is NaN, it will be treated as 'undefined', and
     * <code>d1</code> always have preference. If both <code>d0</code>, and <code>d1</code> are NaN, the method is
     * guaranteed to return NaN.
     */
    public final static double max(final double d0, final double d1) {
        // Only d0 is tested for NaN. Any comparison with NaN is false, so max(NaN, 2) is 2 and
        // max(1, NaN) is 1.
        if (Double.isNaN(d0)) {
            return d1;
        }

        return d0 < d1 ? d1 : d0;
    }

    /**
     * Returns a minimum of <code>d0</code>, and <code>d1</code>. If d0 is NaN, it will be treated as 'undefined', and
     * <code>d1</code> always have preference. If both <code>d0</code>, and <code>d1</code> are NaN, the method is
     * guaranteed to return NaN.
     */
    public final static double min(final double d0, final double d1) {
        if (Double.isNaN(d0)) {
            return d1;
        }

        // Same rule as max: min(NaN, 2) is 2 and min(1, NaN) is 1.
        return d0 > d1 ? d1 : d0;
    }

    public final static boolean isValid(final double d) {
        return !Double.isNaN(d);
    }

    public final static double validOrZero(final double d, final double maxPossibleValue) {
        // Only NaN becomes 0.0; infinities pass through unchanged.
        if (isValid(d)) {
            return d;
        }
        return 0.0d;
    }

    public final static boolean isUndefined(final int value) {
        // Integer.MIN_VALUE marks an undefined int value.
        return value == Integer.MIN_VALUE;
    }

    public final static boolean isDefined(final int value) {
        return value != Integer.MIN_VALUE;
    }
}
