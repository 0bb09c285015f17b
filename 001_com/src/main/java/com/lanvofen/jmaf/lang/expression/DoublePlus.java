package com.lanvofen.jmaf.lang.expression;

/**
 * Add function, + with two doubles as arguments.
 */
final class DoublePlus extends BinaryDoubleOperation {
    public final String getName() {
        return "+";
    }
    
    @Override
    protected final double compute(double first, double second) {
        // This is a plain IEEE sum; overflow gives Infinity, not an exception.
        return first + second;
    }
}
