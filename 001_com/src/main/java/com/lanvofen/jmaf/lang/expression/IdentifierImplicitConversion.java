/*
 * Base class for converters from Identifier, the kind resolveIdentifierValue looks for; their
 * input is never disposed.
 */
package com.lanvofen.jmaf.lang.expression;

public abstract class IdentifierImplicitConversion implements ImplicitConvertFunction
{
	public Class getArgumentType ()
	{
		return Identifier.class;
	}
	
	public final boolean needsDispose ()
	{
		return false;
	}
}
