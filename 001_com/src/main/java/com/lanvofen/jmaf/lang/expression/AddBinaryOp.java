/*
 * Supplies double addition as a BinaryOp, returning the plain sum of both arguments.
 */
package com.lanvofen.jmaf.lang.expression;

final class AddBinaryOp implements BinaryOp {

    public final double apply(double arg1, double arg2) {

        return arg1 + arg2;

    }

}
