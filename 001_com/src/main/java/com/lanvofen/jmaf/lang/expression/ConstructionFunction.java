/*
 * Wraps a reflected constructor as an expression function, so calling the function with evaluated
 * arguments builds a new object of that class. For int, double and boolean parameters it reports
 * the boxed classes, matching the boxed values the expression code passes in. Failures come out as
 * PackagedException.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.util.PackagedException;

import java.lang.reflect.Constructor;

final class ConstructionFunction implements Function {

    private String name;
    private Constructor constructor;

    ConstructionFunction(final String name, final Constructor constructor) {

        this.name = name;
        this.constructor = constructor;

    }

    public final String getName() {

        return this.name;

    }

    public final Class[] getArgumentTypes() {

        Class[] parameterTypes = constructor.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {

            // A constructor (int, String) reports Integer and String; other primitive types, such
            // as long, are left unchanged.
            if (parameterTypes[i] == int.class) {

                parameterTypes[i] = Integer.class;

            }
            else if (parameterTypes[i] == double.class) {

                parameterTypes[i] = Double.class;

            }
            else if (parameterTypes[i] == boolean.class) {

                parameterTypes[i] = Boolean.class;

            }

        }

        return parameterTypes;

    }

    public final boolean[] getDisposeFlags() {

        // Holds one false per constructor parameter, so no argument is disposed after the call;
        // the loop restates Java's default false values.
        boolean[] disposeEm = new boolean[this.constructor.getParameterTypes().length];
        for (int i = 0; i < disposeEm.length; i++) {

            disposeEm[i] = false;

        }
        return disposeEm;

    }

    public final Object invoke(final Object[] args) {

        try {
            return this.constructor.newInstance(args);
        }
        catch (final Exception e) {
            // Any reflective failure, including an exception thrown by the constructor itself, is
            // rethrown unchecked inside a PackagedException.
            throw new PackagedException(e);
        }

    }

}
