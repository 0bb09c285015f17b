/*
 * Binary operator that returns the product of its two operands.
 */
package com.lanvofen.jmaf.lang.expression;

final class MultiplyBinaryOp implements BinaryOp {
    
    public double apply(double lhValue, double rhValue) {
        return lhValue * rhValue;
    }    
}
