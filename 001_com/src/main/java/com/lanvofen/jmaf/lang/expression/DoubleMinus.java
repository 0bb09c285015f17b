/*
 * Double subtraction for the interpreter, under the name "-".
 */
package com.lanvofen.jmaf.lang.expression;

/**
 * Subtraction operator, - with two doubles arguments.
 */
final class DoubleMinus extends BinaryDoubleOperation {
    public final String getName() {
        return "-";
    }
    
    @Override
    protected final double compute(double first, double second) {
        // Operand order is kept: first 7 and second 2 give 5.
        return first - second;
    }
}
