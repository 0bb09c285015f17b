/*
 * Lists the three position kinds a holding can take: long, short or both.
 */
package com.lanvofen.jmaf.baml.holdings;

public enum PositionType
{   
	LONG("Long"),
	SHORT("Short"),
	BOTH("Both");
	
	private PositionType(String desc)
	{
	}
	
}
