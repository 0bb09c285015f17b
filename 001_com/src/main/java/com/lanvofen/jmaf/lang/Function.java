/*
 * A numeric function whose args array length should equal getArity.
 */
package com.lanvofen.jmaf.lang;

public interface Function {

    public int getArity();

    public double evaluate(double[] args);

}
