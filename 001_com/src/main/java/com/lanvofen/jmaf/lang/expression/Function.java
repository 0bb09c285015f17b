/*
 * Contract for named operations that the interpreter finds by case-insensitive name and argument
 * count; getArgumentTypes, getDisposeFlags and the arguments given to invoke share one positional
 * order.
 */
package com.lanvofen.jmaf.lang.expression;

// Interface used for all functions in the expression interpreter.
public interface Function
{
	public String getName ();
	
	// Array of classes for arguments.
	public Class[] getArgumentTypes ();
	
	// This array contains values of true for all parameters that have to
	// be disposed using ExpressionInterpreter.dispose(..).
	public boolean[] getDisposeFlags ();
	
	// Parameters follow the order created by getArgumentTypes.
	public Object invoke (Object arguments[]);
}
