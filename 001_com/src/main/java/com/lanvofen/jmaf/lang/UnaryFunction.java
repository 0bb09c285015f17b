/*
 * Base for one-argument functions: arity is fixed at 1, and subclasses implement evaluate.
 */
package com.lanvofen.jmaf.lang;

public abstract class UnaryFunction implements Function {

    public final int getArity() {
        return 1;
    }

}
