package com.lanvofen.jmaf.news;

/**
 * Exception thrown by the news classes.
 */
public
final 
class 
NewsException 
	extends RuntimeException
{
	public 
	NewsException( String string ) 
	{
		super( string );
	}
}
