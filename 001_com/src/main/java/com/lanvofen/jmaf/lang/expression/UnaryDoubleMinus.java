/*
 * Unary minus on a Double argument, returning a new Double with the sign flipped; the argument is
 * flagged as not needing disposal.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.util.Debug;

final class UnaryDoubleMinus implements Function {

	public final String getName() {
		return "-";
	}

	public final Class[] getArgumentTypes() {
		return new Class[] { Double.class };
	}

	public final boolean[] getDisposeFlags() {
		return new boolean[] { false };
	}

	public final Object invoke(Object[] args) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(args.length == 1);
			Debug.assertTrue(args[0] instanceof Double);
		}
		// Negating NaN gives NaN, and negating 0.0 gives -0.0.
		return (new Double(-((Double) args[0]).doubleValue()));
	}

}
