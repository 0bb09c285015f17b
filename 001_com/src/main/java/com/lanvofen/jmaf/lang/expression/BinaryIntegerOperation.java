/*
 * Base for expression functions that take two Integer arguments. Neither argument is marked for
 * disposal. invoke unboxes both arguments, passes them to the subclass's compute and wraps the int
 * result in a new Integer.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.util.Debug;

abstract class BinaryIntegerOperation implements Function {

    public Class[] getArgumentTypes() {
        return new Class[] { Integer.class, Integer.class };
    }

    public final boolean[] getDisposeFlags() {

        return new boolean[] { false, false };

    }

    public final Object invoke(final Object[] args) {

        if (Debug.assertsEnabled) {

            Debug.assertTrue(args.length == 2);
            Debug.assertTrue(args[0] instanceof Integer);
            Debug.assertTrue(args[1] instanceof Integer);

        }

        // The casts assume the declared order and types; a non-Integer argument fails with
        // ClassCastException even when the debug checks are off.
        return new Integer(compute(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue()));

    }

    protected abstract int compute(int a1, int a2);


}
