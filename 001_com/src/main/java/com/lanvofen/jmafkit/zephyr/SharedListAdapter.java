/*
 * Portfolio adapter for the portfolio endpoint in which each operation is one request: get by id,
 * list all, save the portfolio's symbols under its name, and delete. The reply is returned as it
 * arrives. The symbols sent on save are the position ids joined by commas.
 */
package com.lanvofen.jmafkit.zephyr;

import com.lanvofen.jmaf.portfolio.PortfolioAdapter;
import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;

public final class SharedListAdapter implements PortfolioAdapter
{
    private String getBasePortfolioUrl()
    {
        return LiveChartState.getInstance().buildUrlWithCredentials("portfolio", "", true, false, false);
    }

    public final StringBuffer exportPortfolioLists(IPortfolio p, List lists) throws MalformedURLException
    {
        StringBuffer buffer = new StringBuffer();
        for (Iterator iterator = lists.iterator(); iterator.hasNext(); )
        {
            IPortfolioPosition position = (IPortfolioPosition)iterator.next();
            // Commas inside an id are turned into spaces so they do not split the joined list; a
            // null position or id adds an empty entry.
            String positionId = position != null ?
                                CommonUtils.stringOrDefault(position.getId(), "").replaceAll(",", " ") :
                                "";
            buffer.append(",").append(positionId);
        }
        String symbols = buffer.toString();
        // Strips the leading separator. For example, ids IBM and A,B with a null position give
        // IBM,A B, with a trailing comma; an empty list skips this step and sends an empty symbols
        // value.
        if (!CommonUtils.isEmpty(symbols))
        {
            symbols = symbols.substring(1);
        }
        String id = p.getServerId();
        String name = p.getName();
        // The name and the symbols are URL-encoded, while the id is appended as it is.
        String url = getBasePortfolioUrl() + "&action=save&id=" + id
                           + "&name=" + CommonUtils.urlEncode(name)
                           + "&symbols=" + CommonUtils.urlEncode(symbols);
        StringBuffer content = CommonUtils.fetchUrlContent(url);
        return content;
    }

    public final StringBuffer exportPortfolio(IPortfolio p) throws MalformedURLException
    {
        String id = p.getServerId();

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

    public final StringBuffer exportHeader(IPortfolio p) throws MalformedURLException
    {
        String id = p.getServerId();
        // This export sends a delete request for the portfolio's server id.
        String url = getBasePortfolioUrl() +"&action=delete&id=" + id;
        StringBuffer content = CommonUtils.fetchUrlContent(url);
        return content;
    }

    public final void dispose()
    {
    }
}
