package com.lanvofen.jmaf.lang.expression;

/** 
 * Tags a class that ExpressionInterpreter should not instantiate as a built-in function.
 */
public interface NoInterpreterInstantiation {}
