/*
 * Strategy for a two-argument double operation; BinaryOpFunction applies it to its operand values.
 */
package com.lanvofen.jmaf.lang.expression;

interface BinaryOp {

    double apply(double arg1, double arg2);

}
