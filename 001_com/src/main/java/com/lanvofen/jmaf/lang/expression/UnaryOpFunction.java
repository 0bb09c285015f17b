/*
 * Composes a UnaryOp over an inner MyFunction: evaluate runs inner on the data array and then
 * applies op to that value.
 */
package com.lanvofen.jmaf.lang.expression;

final class UnaryOpFunction implements MyFunction {

	private UnaryOp op;

	private MyFunction inner;

	/**
	 * Stored as given rather than read from inner.
	 */
	private int arity;

	public UnaryOpFunction(UnaryOp op, MyFunction inner, int arity) {
		this.op = op;
		this.inner = inner;
		this.arity = arity;
	}

	public final int getArity() {
		return arity;
	}

	public final double evaluate(double[] data) {
		double intermediateResult = inner.evaluate(data);
		double result = op.apply(intermediateResult);
		return (result);
	}

	/**
	 * Forwarded to inner because only inner reads the data array.
	 */
	public final void setInputOffset(int startOffset) {
		inner.setInputOffset(startOffset);
	}

}
