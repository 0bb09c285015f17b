package com.lanvofen.jmaf.news;

/**
 * Describes a news story field.
 */
public
interface
NewsField
{	
	/**
   * Returns name of the field.
   */
	java.lang.String getName();
	
	
  /**
   * Returns the type of the field's values.
   */
  Class getType();
  
  
  /**
   * Returns short name of this field.
   */
  String getShortName();
  
  
  /**
   * Returns a list of alternative names of this field.
   */
  String[] getPossibleNames();
}
