/*
 * Unchecked parse or evaluation failure that keeps the Lexer, whose state marks where the failure
 * happened.
 */
package com.lanvofen.jmaf.lang.expression;

public final class InterpreterException extends RuntimeException
{
	// Lexer at the point of failure.
	public Lexer lexer;
	
	public InterpreterException (String message, Lexer lexer)
	{
		super (message);
		this.lexer = lexer;
	}
}
