package com.lanvofen.jmaf.news;

/**
 * Filter that holds values per news attribute and restricts the stories of a news collection.
 */
public interface NewsFilter {
	/** 
	 * Return values contained in the filter for a particular attribute.
	 * @return the values for the particular attribute.
	 */
	Object[] getValues( NewsAttribute attribute );

	/** 
	 * Return the collection ID used by this filter.
	 * @return ID of the collection this filter belongs to.
	 */
	long getCollectionID();

	/**
	 * Set value(s) for the particular attribute.
	 * @param attribute the news attribute we are setting the value(s) for.
	 * @param values the array of values to set the news attribute to.
	 */
	void setValues( NewsAttribute attribute, Object[] values );
}
