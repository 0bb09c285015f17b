/*
 * Portfolio adapter for NFS accounts in which a single portfolio is fetched from the nfsportfolio
 * endpoint with source=nfs, and the list of portfolios is built locally from a session setting
 * without any request. Both results are returned as LCSessionProperties store strings. List and
 * header exports return null.
 */
package com.lanvofen.jmafkit.zephyr;

import com.lanvofen.jmaf.portfolio.PortfolioAdapter;
import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.net.MalformedURLException;
import java.util.List;

public final class NfsPortfolioAdapter implements PortfolioAdapter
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

        String url = getBasePortfolioUrl() + "&action=get&source=nfs&id=" + id;
        StringBuffer content = CommonUtils.fetchUrlContent(url);
        // The reply is decrypted with LCUtil.decryptString and read into properties, and the
        // properties are then written back out in store form.
        LCSessionProperties session = new LCSessionProperties(LCUtil.decryptString(content.toString()));
        StringBuffer buffer = new StringBuffer();
        buffer.append(session.toStoreString());

        return buffer;
    }

    /**
     * Makes no network request: each non-empty name from the comma-separated
     * custom.nfs.accountNumbers setting becomes a portfolio whose server id and name are that
     * account name.
     */
    public final StringBuffer exportAllPortfolios()
    {
        StringBuffer buffer = new StringBuffer();
        LCSessionProperties session = new LCSessionProperties();
        String accounts = LiveChartState.getInstance().getLcPadContainer()
            .getDefaultSessionProperties().getProperty("custom.nfs.accountNumbers", "");
        String[] accountNames = CommonUtils.splitByComma(accounts);
        int index = 0;
        for (String name : accountNames)
        {
            if (!CommonUtils.isEmpty(name))
            {
                // The index counts only non-empty names; for names A, empty, B it gives nfsprtfl0
                // for A and nfsprtfl1 for B.
                final String portfolioKey = "nfsprtfl" + index++ + ".";
                session.setProperty(portfolioKey + "serverid", name);
                session.setProperty(portfolioKey + "name", name);
            }
        }
        // The count is the number of portfolios actually written, so an empty setting gives count
        // 0 with status ok.
        session.setInt("nfsprtfl.count", index);
        session.setProperty("nfsprtfl.status", "ok");
        buffer.append(session.toStoreString());
        return buffer;
    }

    public final StringBuffer exportHeader(IPortfolio p)
    {
        return null;
    }

    public final void dispose()
    {
    }
}
