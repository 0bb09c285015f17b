/*
 * Every URL starts from getBaseUrl, which reads the server address and the user's parameters from
 * the LiveChartState singleton on each call; the public methods then append an action name and
 * their encoded ids.
 */
package com.lanvofen.livecharts.hotlists.data;

import com.lanvofen.livecharts.runtime.LiveChartState;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the web server's hot list requests: the data sets, the hot lists of a data set and the
 * items of one hot list. Each carries the user's credentials and cobrand id like the other web
 * server requests.
 */
public class HotlistUrlProvider
{
  /**
   * Null becomes an empty value, so a missing username gives "username=" with nothing after it.
   * Every Java platform must support UTF-8, so the catch branch is not reached.
   */
  private static String encode(String value)
  {
    try
    {
      return URLEncoder.encode(value != null ? value : "", "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      return value;
    }
  }

  String getBaseUrl()
  {
    LiveChartState state = LiveChartState.getInstance();
    String webServer = state.getParameter("PARAM_WEB_SERVER");
    // A server address without a trailing slash gets one, so hotlists is appended as its own path
    // segment.
    if (webServer != null && !webServer.endsWith("/"))
      webServer = webServer + "/";
    return webServer + "hotlists?username=" + encode(state.getParameter("PARAM_USERNAME"))
      + "&password=" + encode(state.getParameter("PARAM_PASSWORD"))
      + "&cbid=" + encode(state.getParameter("PARAM_COBRAND_ID"));
  }

  public String getDatasetsUrl()
  {
    return getBaseUrl() + "&action=getdatasets";
  }

  public String getHotlistsUrl(String datasetId)
  {
    return getBaseUrl() + "&action=gethotlists&dataset=" + encode(datasetId);
  }

  public String getHotlistUrl(String datasetId, String hotlistId)
  {
    // Both ids are form-encoded: a dataset id of "a b" is sent as "a+b".
    return getBaseUrl() + "&action=gethotlist&dataset=" + encode(datasetId) + "&hotlist=" + encode(hotlistId);
  }
}
