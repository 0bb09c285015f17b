package com.lanvofen.jmaf.lang.expression;

/**
 * Multiplication function, * with two doubles as arguments.
 */
final class DoubleMultiplication extends BinaryDoubleOperation {
    public final String getName() {
        return "*";
    }
    
    @Override
    protected final double compute(double first, double second) {
        // This is a plain IEEE product; overflow gives Infinity, not an exception.
        return first * second;
    }
}
