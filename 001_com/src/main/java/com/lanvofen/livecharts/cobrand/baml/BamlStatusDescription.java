/*
 * Holds the plain and HTML error messages of a BAML response bean as a status description, and
 * picks the HTML form back out of a status source.
 */
package com.lanvofen.livecharts.cobrand.baml;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;

public final class BamlStatusDescription implements OpinionInfoListener
{
	private String message;
	private String htmlMessage;

	public BamlStatusDescription(final BamlSoapResponseBean bean)
	{
		// Both messages are read from the bean once, when the description is built.
		message = bean.getErrorMessage();
		htmlMessage = bean.getHtmlErrorMessage();
	}

	public String getMessage()
	{
		return message;
	}

	public String getHtmlMessage()
	{
		return htmlMessage;
	}

	@Override
	public String toString()
	{
		return message;
	}

	/**
	 * Returns the HTML message for a BAML description, the toString text for any other
	 * description, and null when the source has no description.
	 */
	public static String htmlMessageOf(StatusSource statusSource)
	{
		OpinionInfoListener description = statusSource.getStatusDescription();
		if (description instanceof BamlStatusDescription)
		{
			return ((BamlStatusDescription) description).getHtmlMessage();
		}
		if (description != null)
		{
			return description.toString();
		}
		return null;
	}
}
