/*
 * Holds an unresolved name as text; toString returns it unchanged, and the class defines no
 * dispose method.
 */
package com.lanvofen.jmaf.lang.expression;

public class Identifier
{
	// Private data.
	private String text;
	
	public Identifier (String text)
	{
		this.text = text;
	}
	
	@Override
	public final String toString ()
	{
		return text;
	}
}
