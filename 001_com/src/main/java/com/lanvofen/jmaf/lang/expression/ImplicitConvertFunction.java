/*
 * One-step conversion between two classes; needsDispose tells whether the source value is disposed
 * afterwards.
 */
package com.lanvofen.jmaf.lang.expression;

public interface ImplicitConvertFunction
{
	public Class getArgumentType ();
	
	public Class getReturnType ();
	
	public boolean needsDispose ();
	
	public Object convert (Object object);
}
