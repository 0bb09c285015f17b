package com.lanvofen.jmaf.news;

/**
 * Describes a news service.
 */
public
interface
NewsService
{	
	/**
	 * Return the name of the service.
	 * @return the name of the service.
	 */
	public java.lang.String getName();
	
	
  /**
   * Return the description of the service.
   * @return the description of the service.
   */
	public java.lang.String getDescription();
	
	
	/**
	 * Return a list of categories in which this service can be found.
	 */
	public java.lang.String[] getCategories();
}
