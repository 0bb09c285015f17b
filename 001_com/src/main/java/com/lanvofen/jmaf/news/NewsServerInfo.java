package com.lanvofen.jmaf.news;

/**
 * Information about the fields and attributes supported by a news server.
 */
public interface NewsServerInfo {
	/**
	 * @return a list of fields supported by the news service.
	 */
	NewsField[] getFields();

	/**
	 * @return a list of news attributes supported by the news service.
	 */
	NewsAttribute[] getAttributes();

	/**
	 * Get possible values for a given attribute.
	 * @param attribute a news attribute.
	 * @return array of values.
	 */
	Object[] getValues( NewsAttribute attribute );
}
