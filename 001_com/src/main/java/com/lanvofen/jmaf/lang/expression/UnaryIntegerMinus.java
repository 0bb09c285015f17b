/*
 * Unary minus on an Integer argument, returning a new Integer with the sign flipped; the argument
 * is flagged as not needing disposal.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.util.Debug;

final class UnaryIntegerMinus implements Function {

	public final String getName() {
		return "-";
	}

	public final Class[] getArgumentTypes() {
		return new Class[] { Integer.class };
	}

	public final boolean[] getDisposeFlags() {
		return new boolean[] { false };
	}

	public final Object invoke(Object[] args) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(args.length == 1);
			Debug.assertTrue(args[0] instanceof Integer);
		}
		// Integer.MIN_VALUE negates to itself because int negation overflows.
		return (new Integer(-((Integer) args[0]).intValue()));
	}

}
