/*
 * Holds the names of allowed aggregations, studies and tools, built either from comma-separated
 * text or from ready arrays.
 */
package com.lanvofen.livecharts.chart.morpheus;

import java.util.StringTokenizer;

public final class Restrictions
{

	 private String aggregations[];

	 private String studies[];

	 private String tools[];

	 /**
	  * Each non-empty list is split on commas and each entry trimmed, so "MA, RSI" gives {"MA",
	  * "RSI"}; StringTokenizer skips empty tokens, so "a,,b" gives two entries. A null or empty
	  * string leaves that array null.
	  */
	 public Restrictions(String aggs, String studies, String tools)
	 {
		int i;
		if (aggs != null && aggs.length() > 0)
		{
		  StringTokenizer st = new StringTokenizer(aggs, ",");
		  i = st.countTokens();
		  this.aggregations = new String[i];
		  for (int j = 0; j < i; j++)
		  {
			this.aggregations[j] = st.nextToken().trim();
		  }
		}
		if (studies != null && studies.length() > 0)
		{
		  StringTokenizer st = new StringTokenizer(studies, ",");
		  i = st.countTokens();
		  this.studies = new String[i];
		  for (int j = 0; j < i; j++)
		  {
			this.studies[j] = st.nextToken().trim();
		  }
		}
		if (tools != null && tools.length() > 0)
		{
		  StringTokenizer st = new StringTokenizer(tools, ",");
		  i = st.countTokens();
		  this.tools = new String[i];
		  for (int j = 0; j < i; j++)
		  {
			this.tools[j] = st.nextToken().trim();
		  }
		}
	 }

	 /**
	  * The arrays are stored as given, without copying, and any of them may be null.
	  */
	 public Restrictions(String aggs[], String studies[], String tools[])
	 {
		this.aggregations = aggs;
		this.studies = studies;
		this.tools = tools;
	 }

	 /**
	  * Returns the stored array itself, or null when none was set.
	  */
	 public final String[] getAggregations()
	 {
		return aggregations;
	 }

	 public final String[] getStudies()
	 {
		return studies;
	 }

	 public final String[] getTools()
	 {
		return tools;
	 }
}
