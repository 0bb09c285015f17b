/*
 * Gives the news code a string replacement that delegates entirely to CommonUtils.replaceAllCopy,
 * so null and empty arguments behave as they do in that method.
 */
package com.lanvofen.util;

import com.lanvofen.util.common.CommonUtils;

/**
 * Text helpers for news queries.
 */
public final class NewsUtil
{
	private NewsUtil()
	{
	}

	/** Replaces every occurrence of oldString in s by newString. */
	public static String replace(String s, String oldString, String newString)
	{
		return CommonUtils.replaceAllCopy(s, oldString, newString);
	}
}
