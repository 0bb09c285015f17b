/*
 * Base for expression functions that take two Double arguments. Both argument types are declared
 * as Double and neither argument is marked for disposal. invoke unboxes the two arguments, calls
 * the subclass's compute and boxes the result.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.util.Debug;

abstract class BinaryDoubleOperation implements Function {

    public Class[] getArgumentTypes() {

        return new Class[] { Double.class, Double.class };

    }

    public final boolean[] getDisposeFlags() {

        return new boolean[] { false, false };

    }

    public final Object invoke(final Object[] args) {

        if (Debug.assertsEnabled) {

            Debug.assertTrue(args.length == 2);
            Debug.assertTrue(args[0] instanceof Double);
            Debug.assertTrue(args[1] instanceof Double);

        }

        // The casts rely on the argument order and types declared above; a wrong type fails with
        // ClassCastException whether or not the debug checks ran.
        return new Double(compute(((Double) args[0]).doubleValue(), ((Double) args[1]).doubleValue()));

    }

    protected abstract double compute(double a1, double a2);

}
