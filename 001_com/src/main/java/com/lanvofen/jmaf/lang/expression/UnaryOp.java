/*
 * Single-argument operation on a double, which UnaryOpFunction applies to the result of its inner
 * function.
 */
package com.lanvofen.jmaf.lang.expression;

interface UnaryOp {
	double apply(double x);
}
