/*
 * Returns the double at a stored index of the parameter array; setInputOffset shifts that index,
 * so index 2 with offset 3 reads parameters[5].
 */
package com.lanvofen.jmaf.lang.expression;

final class FieldAccessor implements MyFunction
{
	// Private data.
	private int index;
	
	public FieldAccessor (int index)
	{
		this.index = index;
	}
	
	// Standard implementation.
	
	public final int getArity ()
 	{
		return -1;
	}
	
	public final double evaluate (double parameters[])
	{
		return parameters[index];
	}
	
	public final void setInputOffset (int fromFirstAction)
	{
		index += fromFirstAction;
	}
}
