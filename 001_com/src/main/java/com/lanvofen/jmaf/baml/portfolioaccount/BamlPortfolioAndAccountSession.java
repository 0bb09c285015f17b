/*
 * Session facet that requests the portfolio, the balances of an account or group, and a page of
 * activities. Each method returns an int request id. BamlAccountActiveRecord matches that id
 * against the request id of incoming events.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

import com.lanvofen.jmaf.baml.BamlBaseSession;

public interface BamlPortfolioAndAccountSession extends BamlBaseSession {
	
	public int requestPortfolio(boolean fetchIfNotInCache);
	
	public int requestBalances(BamlAccountBaseItem baseItem, boolean fetchIfNotInCache);
	
	public int requestActivities(BamlAccountBaseItem item, boolean fetchIfNotInCache, int pageNumber, int pageSize, String proirToDateTime, String securityId, String activityDescription);

}
