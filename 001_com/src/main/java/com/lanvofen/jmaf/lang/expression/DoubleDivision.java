package com.lanvofen.jmaf.lang.expression;

/**
 * Divide function, / with two doubles as arguments.
 */
final class DoubleDivision extends BinaryDoubleOperation {
    public final String getName() {
        return "/";
    }
    
    @Override
    protected final double compute(double first, double second) {
        // Unlike DivideBinaryOp, this follows IEEE rules: 1/0 is Infinity and 0/0 is NaN.
        return first / second;
    }
}
