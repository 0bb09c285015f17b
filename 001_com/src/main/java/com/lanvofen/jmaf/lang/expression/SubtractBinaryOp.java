/*
 * Binary operator that subtracts the right double operand from the left.
 */
package com.lanvofen.jmaf.lang.expression;

final class SubtractBinaryOp implements BinaryOp {

	public final double apply(double lhs, double rhs) {
		return (lhs - rhs);
	}

}
