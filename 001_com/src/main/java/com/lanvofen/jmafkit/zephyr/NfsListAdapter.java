/*
 * Portfolio adapter for the nfsportfolio endpoint: it can fetch one portfolio by server id or all
 * portfolios with one plain request, and returns the reply as it arrives without parsing it. It
 * does not save lists or headers, and those exports return null.
 */
package com.lanvofen.jmafkit.zephyr;

import com.lanvofen.jmaf.portfolio.PortfolioAdapter;
import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;

import java.net.MalformedURLException;
import java.util.List;

public final class NfsListAdapter implements PortfolioAdapter
{
    private String getBasePortfolioUrl()
    {
        return LiveChartState.getInstance().buildUrlWithCredentials("nfsportfolio", "", true, false, false);
    }

    public final StringBuffer exportPortfolioLists(IPortfolio p, List lists)
    {
        return null;
    }

    public final StringBuffer exportPortfolio(IPortfolio p) throws MalformedURLException
    {
        String id = p.getServerId();

        // Without an action parameter the same base URL is used for the all-portfolios request
        // below.
        String url = getBasePortfolioUrl() + "&action=get&id=" + id;
        StringBuffer content = CommonUtils.fetchUrlContent(url);
        return content;
    }

    public final StringBuffer exportAllPortfolios() throws MalformedURLException
    {
        String url = getBasePortfolioUrl();
        StringBuffer content = CommonUtils.fetchUrlContent(url);
        return content;
    }

    public final StringBuffer exportHeader(IPortfolio p)
    {
        return null;
    }

    public final void dispose()
    {
    }
}
