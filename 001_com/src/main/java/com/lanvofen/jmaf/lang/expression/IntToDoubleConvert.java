/*
 * Converts an Integer to a Double of equal value, for example 7 to 7.0, so integer results fit
 * double-typed arguments; the Integer source is not disposed.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.util.Debug;

final class IntToDoubleConvert implements ImplicitConvertFunction
{
	public final Class getArgumentType ()
	{
		return Integer.class;
	}
	
	public final Class getReturnType()
	{
		return Double.class;
	}
	
	public final boolean needsDispose ()
	{
		return false;
	}
	
	public final Object convert (Object int_object)
	{
		if (Debug.parametersChecked)
			Debug.requireTrue (int_object instanceof Integer);
		return new Double(((Integer)int_object).intValue());
	}
}
