/*
 * Division for data-series operators that yields NaN rather than an infinity when the divisor is
 * zero, so 6 / 0 gives NaN.
 */
package com.lanvofen.jmaf.lang.expression;

final class DivideBinaryOp implements BinaryOp {
    public final double apply(double arg1, double arg2) {
        if(arg2 != 0) {
            return arg1/arg2;
        } else {
            return Double.NaN;
        }
    }
}
