/*
 * Base for two-argument functions: arity is fixed at 2, and subclasses implement evaluate.
 */
package com.lanvofen.jmaf.lang;

public abstract class BinaryFunction implements Function {
    public final int getArity() {
        return 2;
    }

}
