/*
 * Defines numeric functions built on Function. The static block builds addition, subtraction,
 * multiplication and division as unnamed BinaryFunctions. Only negate and identity are reachable,
 * through public fields.
 */
package com.lanvofen.jmaf.lang;

import com.lanvofen.util.Debug;

public abstract class StandardFunctions {

    // binary functions are created but not kept
    static {
        new BinaryFunction() {
            public final double evaluate(double[] args) {
                // The length check runs only when Debug.parametersChecked is set; with it off, a
                // one-element array throws ArrayIndexOutOfBoundsException.
                if (Debug.parametersChecked)
                    Debug.assertTrue(args.length == 2);
                return args[0] + args[1];
            }
        };

        new BinaryFunction() {
            public final double evaluate(double[] args) {
                if (Debug.parametersChecked)
                    Debug.assertTrue(args.length == 2);
                // Returns NaN at once if either operand is NaN, which is also what plain
                // subtraction would give.
                if (Double.isNaN(args[0]) || Double.isNaN(args[1]))
                    return Double.NaN;

                return args[0] - args[1];
            }
        };

        new BinaryFunction() {
            public final double evaluate(double[] args) {
                if (Debug.parametersChecked)
                    Debug.assertTrue(args.length == 2);
                return args[0] * args[1];
            }
        };

        new BinaryFunction() {
            public final double evaluate(double[] args) {
                if (Debug.parametersChecked)
                    Debug.assertTrue(args.length == 2);
                // The zero test also matches -0.0, so 5 / 0 gives NaN rather than Infinity.
                if (args[1] == 0)
                    return Double.NaN;

                return args[0] / args[1];
            }
        };
    }

    /**
     * Flips the sign: 3 gives -3, and NaN stays NaN.
     */
    public static final UnaryFunction negate = new UnaryFunction() {
        public final double evaluate(double[] args) {
            if (Debug.parametersChecked)
                Debug.assertTrue(args.length == 1);
            return -args[0];
        }
    };

    public static final UnaryFunction identity = new UnaryFunction() {
        public final double evaluate(double[] args) {
            if (Debug.parametersChecked)
                Debug.assertTrue(args.length == 1);
            return args[0];
        }
    };
}
