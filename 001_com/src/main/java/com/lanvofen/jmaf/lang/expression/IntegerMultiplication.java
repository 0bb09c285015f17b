/*
 * The "*" operation on ints; products beyond the int range wrap around, as Java int arithmetic
 * does.
 */
package com.lanvofen.jmaf.lang.expression;

final class IntegerMultiplication extends BinaryIntegerOperation
{
	public final String getName ()
	{
		return "*";
	}
	
	@Override
	protected final int compute (int a, int b)
	{
		return a*b;
	}
}
