package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.util.Debug;

import java.lang.reflect.Constructor;

/**
 * Create functions in an expression interpreter that accept constructors
 * as functions.
 */
public abstract class ExposeConstruction {
    /**
     * Add a series of functions to interpreter for all constructors in exposedClass.
     * Functions will be added with the name specified. All variants of instantiation
     * will be performed.
     */
    public final static void exposeConstructors(Class exposedClass,
            String name, ExpressionInterpreter interpreter) {
        if (Debug.parametersChecked) {
            Debug.assertTrue(exposedClass != null);
            Debug.assertTrue(name != null);
            Debug.assertTrue(interpreter != null);
        }
        
        // Only public constructors are exposed. All of them share one name, so a class with none
        // adds nothing.
        Constructor constructors[] = exposedClass.getConstructors();
        for (int i = 0; i < constructors.length; i++) {
            interpreter.addFunction(new ConstructionFunction(name, constructors[i]));
        }
    }
}
