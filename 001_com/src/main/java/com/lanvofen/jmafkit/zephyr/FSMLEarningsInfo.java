/*
 * Downloads a symbol's quarterly earnings history in the background and serves it to chart code as
 * marker dates and tooltip text. The constructor starts one download on the shared request pool.
 * The download fetches the reply, decrypts it, inflates it, parses it as XML and turns it into
 * EarningInfo entries. When the attempt ends it fills earningsList, sets status and loaded, and
 * then notifies earnings listeners on the Swing event thread. The getters give empty or null
 * results until loaded is set and earningsList is non-null.
 */
package com.lanvofen.jmafkit.zephyr;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.charts.earningsinfo.EarningsInfoListener;
import com.lanvofen.jmaf.charts.earningsinfo.EarningsInfoProvider;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleStatusSource;
import com.lanvofen.livecharts.applets.CompressionUtil;
import com.lanvofen.livecharts.common.LCToolTip;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.XMLUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.RequestPoolExecutor;
import com.lanvofen.util.common.StringInputStream;
import com.lanvofen.util.crypto.CipherCrypto;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FSMLEarningsInfo implements EarningsInfoProvider
{
    static final DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
    static final Logger logger = Logger.getLogger(FSMLEarningsInfo.class);
    private static final LanguageManager languageManager = LanguageManager.getInstance();
    String symbol;
    /**
     * Becomes true only after the download attempt ends, whether it succeeded or failed.
     */
    boolean loaded;
    /**
     * Null until a download succeeds; on failure it stays null, so the getters act as if no
     * earnings exist.
     */
    List earningsList;
    /**
     * Set to 1 when a download starts, 0 on success and 2 on failure; it stays 0 when the symbol
     * is empty.
     */
    private int status = 0;
    /**
     * Earnings listeners; they are called on the Swing event thread, unlike statusListeners.
     */
    List listeners = new ArrayList();
    private List statusListeners = new ArrayList();


    /**
     * An empty symbol starts no download, so loaded stays false and earnings listeners are never
     * told of a change.
     */
    public FSMLEarningsInfo(String symbol)
    {
        final FSMLEarningsInfo info = this;
        this.loaded = false;
        this.symbol = symbol;
        if (CommonUtils.isEmpty(this.symbol))
        {
            return;
        }

        this.loaded = false;
        this.earningsList = null;
        // Status listeners registered later do not see this change, because addStatusListener can
        // only run after the constructor has returned.
        setStatus(1);
        RequestPoolExecutor.getInstance().execute(new Runnable()
        {
            public final void run()
            {
                LCSessionProperties properties = new LCSessionProperties();
                // Only fsmlParams is supplied here, as the URL-encoded pair key=symbol;
                // LCUtil.buildStateUrl fills the other braced placeholders.
                properties.put("fsmlParams", CommonUtils.urlEncode("key=" + info.symbol));

                String fsmlUrl = LCUtil.buildStateUrl("fsml?requestType=content&username={username}&" +
                    "key={key}&cbid={cbid}&domain={domain}&dataset=MQ_Fundamentals&fsmlParams={fsmlParams}", properties);
                try
                {
                    logger.debug("Downloading earnings info for " + info.symbol);
                    StringBuffer content = CommonUtils.fetchUrlContent(fsmlUrl);
                    // The reply is decrypted with the EKNECY parameter, then passed through
                    // CompressionUtil.inflate, and only then parsed as XML.
                    String encKey = LiveChartState.getInstance().getParameter("EKNECY");
                    byte[] data = CipherCrypto.decrypt(encKey, content.toString());
                    data = CompressionUtil.inflate(data);
                    StringInputStream inputStream = new StringInputStream(new String(data));

                    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                    // With these three features off, the parser does not resolve external entities
                    // or load an external DTD named in the reply.
                    builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
                    Document document = documentBuilder.parse(inputStream);

                    Element root = document.getDocumentElement();
                    List earningsInfoList = new ArrayList();
                    // SimpleDateFormat is not thread-safe, so each download parses with its own
                    // instance.
                    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                    for (Iterator iterator = XMLUtil.findElements(root, "MQ_Fundamentals").iterator(); iterator.hasNext(); )
                    {
                        Element element = (Element)iterator.next();
                        String status = element.getAttribute("status");
                        // Elements whose status attribute is anything other than ok
                        // (case-insensitive) are ignored.
                        if ("ok".equalsIgnoreCase(status))
                        {
                            // Reads up to 16 quarters: index 0 uses EPSQDate and EPSQ, and index
                            // 3, for example, uses EPSQDate_3 and EPSQ_3.
                            for (int index = 0; index < 16; index++)
                            {
                                String dateAttributeName = index == 0 ? "EPSQDate" : "EPSQDate_" + index;
                                String epsElementName = index == 0 ? "EPSQ" : "EPSQ_" + index;
                                EarningInfo earningInfo = info.new EarningInfo
                                    (
                                    XMLUtil.getElementDate(element, dateAttributeName, dateFormat),
                                    XMLUtil.getElementDouble(element, epsElementName)
                                    );
                                // Quarters whose date comes back null are dropped, so the list may
                                // hold fewer than 16 entries.
                                if (earningInfo.date != null)
                                {
                                    earningsInfoList.add(earningInfo);
                                }
                            }
                        }
                    }
                    logger.debug("Finish downloading earnings info for " + info.symbol);
                    // The list is published only once fully built, so readers never see a partly
                    // filled list.
                    info.earningsList = earningsInfoList;
                    info.setStatus(0);
                }
                catch (Exception e)
                {
                    logger.error("Error downloading earnings info for " + info.symbol, e);
                    info.setStatus(2);
                }
                // Set on both paths, so listeners are notified after a failure as well.
                info.loaded = true;
                SwingUtilities.invokeLater(new Runnable()
                {
                    public final void run()
                    {
                        // Iterates over a copy so a listener may add or remove listeners during
                        // the callback.
                        List iterListeners = new ArrayList(info.listeners);
                        for (Iterator iter = iterListeners.iterator(); iter.hasNext();)
                        {
                            EarningsInfoListener listener = (EarningsInfoListener)iter.next();
                            listener.onEarningsInfoChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Checks if currently loaded earnings info is valid.
     */
    public boolean isEarningsInfoValid()
    {
        return loaded;
    }

    /**
     * Returns list of earnings dates.
     */
    public DateTime[] getEarningsDates()
    {
        DateTime[] dates;
        // Returns an empty array, never null, while loading or after a failed download.
        if (!loaded || (earningsList == null))
        {
            dates = new DateTime[0];
        }
        else
        {
            // Dates come out in list order, which is the order of the quarter indexes 0 to 15 that
            // had a date.
            dates = new DateTime[earningsList.size()];
            int index = 0;
            for (Iterator iter = earningsList.iterator(); iter.hasNext();)
            {
                EarningInfo earningInfo = (EarningInfo)iter.next();
                dates[index++] = earningInfo.date;
            }
        }
        return dates;
    }

    /**
     * Formats tooltip info for earnings marker.
     */
    public final String formatEarningsDate(DateTime date, FormatDefinition formatDefinition)
    {
        if (date == null)
        {
            return null;
        }
        if (!loaded || earningsList == null)
        {
            return null;
        }
        // Truncating a copy to the start of the day lets any time on an earnings day match that
        // day's entry, while the caller's DateTime stays unchanged.
        DateTime interval = new DateTime(date);
        interval.truncateToDay();
        // Scans from the last entry back and returns the first one dated on or after the given
        // day. For example, with dates Jan 30 and Apr 30 in that order and a request for Feb 10,
        // Apr 30 is checked first and matches.
        for (int i = earningsList.size() - 1; i >= 0; i--)
        {
            EarningInfo earningInfo = (EarningInfo)earningsList.get(i);
            if (earningInfo.date == null)
            {
                continue;
            }
            if (interval.millis <= earningInfo.date.millis)
            {
                String epsString = formatDefinition.format(earningInfo.eps);
                Object args[] = {
                    symbol,
                    earningInfo.date == null ?
                        "--" :
                        earningInfo.date.toDateString(),
                    epsString
                    };
                // The symbol, the earnings date and the EPS formatted by the caller's definition
                // fill the localized message, which is then wrapped as HTML for the tooltip.
                return LCToolTip.wrapHtml(languageManager.format3("comp.chart.markers.earnings.info", args));
            }
        }

        return null;
    }

    public final void addListener(EarningsInfoListener listener)
    {
        // A listener that is already registered is ignored, so it is not called twice.
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
            // A listener added after loading ends still gets one callback, posted on the event
            // thread.
            if (loaded)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public final void run()
                    {
                        listener.onEarningsInfoChanged();
                    }
                });
            }
        }
    }

    public final void removeListener(EarningsInfoListener listener)
    {
        if (listeners.contains(listener))
        {
            listeners.remove(listener);
        }
    }

    /**
     * Holds nothing to release; a download already running still finishes and notifies listeners.
     */
    public void dispose()
    {
    }

    public int getStatus()
    {
        return status;
    }

    final void setStatus(int status)
    {
        // Status listeners are called at once on the calling thread, which is the worker thread
        // for the calls made during the download.
        int oldStatus = this.status;
        this.status = status;
        List iterListeners = new ArrayList(statusListeners);
        for (Iterator iter = iterListeners.iterator(); iter.hasNext();)
        {
            StatusListener listener = (StatusListener)iter.next();
            listener.onStatusChanged(this, oldStatus, this.status);
        }
    }

    public OpinionInfoListener getStatusDescription()
    {
        return SimpleStatusSource.getDescriptionFor(status);
    }

    public void addStatusListener(StatusListener listener)
    {
        if (!statusListeners.contains(listener))
        {
            statusListeners.add(listener);
        }
    }

    public void removeStatusListener(StatusListener listener)
    {
        if (statusListeners.contains(listener))
        {
            statusListeners.remove(listener);
        }
    }

    /**
     * Inner class created through the outer instance; date may be null, but only entries with a
     * date are kept in earningsList.
     */
    final class EarningInfo
    {
        DateTime  date;
        double eps;

        public EarningInfo(DateTime date, double eps)
        {
            this.date = date;
            this.eps = eps;
        }

    }
}
