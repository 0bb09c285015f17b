/*
 * Loads a symbol's dividend history once, in the background, and answers chart queries about it.
 * The constructor marks status 1 and submits a task to RequestPoolExecutor. That task downloads
 * the data, decrypts and inflates it, parses it as XML, keeps the usable entries, then sets status
 * 0 or 2. Either way the task sets valid and notifies dividend listeners on the Swing event
 * thread, while status listeners are called on whichever thread changes the status.
 * getDividendDates and formatDividendDate read the loaded list only once valid is set.
 */
package com.lanvofen.jmafkit.zephyr;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.charts.dividendinfo.DividendInfoListener;
import com.lanvofen.jmaf.charts.dividendinfo.DividendInfoProvider;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.Price;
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

public class FSMLDividendInfo implements DividendInfoProvider {
    static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    static final Logger logger = Logger.getLogger(FSMLDividendInfo.class);
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    String symbol;
    /**
     * Set true once the load task finishes, whether it succeeded or failed.
     */
    boolean valid;
    /**
     * Null until a load succeeds; holds only entries whose ex-dividend date is present.
     */
    List dividends;
    DateTime retrievedDateTime;
    /**
     * Set here to 1 while loading, 0 after success and 2 after a failure.
     */
    private int status = 0;
    List dividendListeners = new ArrayList();
    private List statusListeners = new ArrayList();

    /**
     * With an empty symbol nothing is loaded: valid stays false, status stays 0 and no listener is
     * ever told of a change.
     */
    public FSMLDividendInfo(String code) {
        this.valid = false;
        this.symbol = code;

        if (!CommonUtils.isEmpty((Object) this.symbol)) {
            valid = false;
            dividends = null;

            // The listener lists are still empty at this point, so this change is visible only
            // through getStatus.
            setStatus(1);
            RequestPoolExecutor.getInstance().execute(new Runnable() {
                public final void run() {
                    LCSessionProperties sp = new LCSessionProperties();
                    // The symbol goes in URL-encoded as key=symbol and fills the fsmlParams
                    // placeholder of the template below.
                    sp.put("fsmlParams", CommonUtils.urlEncode("key=" + symbol));

                    String url = LCUtil.buildStateUrl("fsml?requestType=content&username={username}&key={key}&cbid={cbid}&domain={domain}&dataset=DividendsHistory&fsmlParams={fsmlParams}", sp);
                    // the query carries the session credentials and stays out of the log
                    String logUrl = (url != null && url.indexOf('?') >= 0) ? url.substring(0, url.indexOf('?')) : url;

                    try {
                        logger.debug("Downloading " + logUrl);

                        StringBuffer sb = CommonUtils.fetchUrlContent(url);
                        String content = sb.toString();

                        // Content is decrypted with the value of the EKNECY parameter, then
                        // inflated; an exception at any step up to the end of parsing lands in the
                        // catch and sets status 2.
                        byte[] decrypted = CipherCrypto.decrypt(LiveChartState.getInstance().getParameter("EKNECY"), content);
                        byte[] deflated = CompressionUtil.inflate(decrypted);

                        StringInputStream sis = new StringInputStream(new String(deflated));

                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        // external entities are not resolved in downloaded content
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        dbf.setExpandEntityReferences(false);
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(sis);

                        Element rootNode = doc.getDocumentElement();
                        // SimpleDateFormat is not thread-safe, so each load parses with its own instance.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

                        retrievedDateTime = XMLUtil.getAttributeDate(rootNode, "retrieved", dateFormat);

                        List dlist = new ArrayList();
                        // Only DividendsHistory elements whose status attribute is ok, compared
                        // case-insensitively, are read; others are skipped without error.
                        for (Element node: (Iterable<Element>) XMLUtil.findElements(rootNode, "DividendsHistory")) {
                            String status = node.getAttribute("status");
                            if ("ok".equalsIgnoreCase(status)) {
                                // each entry holds XDivDt, DivDeclarationDt, DivRecordDt, DivPaymentDt, DivAmt and DivCurrency
                                DateTime exdt = XMLUtil.getElementDate(node, "XDivDt", dateFormat);
                                DateTime decdt = XMLUtil.getElementDate(node, "DivDeclarationDt", dateFormat);
                                DateTime rdt = XMLUtil.getElementDate(node, "DivRecordDt", dateFormat);
                                DateTime pdt = XMLUtil.getElementDate(node, "DivPaymentDt", dateFormat);
                                double amt = XMLUtil.getElementDouble(node, "DivAmt");
                                String curr = XMLUtil.getElementText(node, "DivCurrency");
                                DividendInfo divin = new DividendInfo(exdt, decdt, rdt, pdt, amt, curr);
                                // Entries without an ex-dividend date are dropped, so every stored
                                // entry has a date to match against.
                                if (divin.exDividendDate != null) {
                                    dlist.add(divin);
                                }
                            }
                        }
                        logger.debug("Finish downloading " + logUrl);
                        // The list is replaced only on success; after a failure it keeps its prior
                        // value, which is null for this single load.
                        dividends = dlist;
                        setStatus(0);
                    } catch (Exception e) {
                        logger.error("Error downloading " + logUrl, e);
                        setStatus(2);
                    }

                    // Set after both outcomes, so listeners hear of a failed load too and then get
                    // an empty date array.
                    valid = true;
                    SwingUtilities.invokeLater(new Runnable() {
                        public final void run() {
                            // Copied on the event thread so a listener may add or remove listeners
                            // while it is being called.
                            List cp = new ArrayList(dividendListeners);
                            for (Iterator iter = cp.iterator(); iter.hasNext();) {
                                DividendInfoListener dil = (DividendInfoListener) iter.next();
                                dil.onDividendInfoChanged();
                            }
                        }
                    });
                }
            });

        }
    }

    public int getStatus() {
        return status;
    }

    public OpinionInfoListener getStatusDescription() {
        return SimpleStatusSource.getDescriptionFor(status);
    }

    /**
     * Duplicate registrations are ignored.
     */
    public void addStatusListener(StatusListener listener) {
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public void removeStatusListener(StatusListener listener) {
        if (statusListeners.contains(listener)) {
            statusListeners.remove(listener);
        }
    }

    public void dispose() {
    }

    public boolean isDividendInfoValid() {
        return valid;
    }

    /**
     * Returns ex-dividend dates in list order, or an empty array, never null, while not valid or
     * without data.
     */
    public DateTime[] getDividendDates() {
        DateTime[] reta = null;
        if (valid && dividends != null) {
            reta = new DateTime[dividends.size()];
            int i = 0;
            for (Iterator iter = dividends.iterator(); iter.hasNext();) {
                DividendInfo di = (DividendInfo) iter.next();
                reta[i++] = di.exDividendDate;
            }
        } else {
            reta = new DateTime[0];
        }
        return reta;
    }

    /**
     * Scans the list from its last entry back to its first and describes the first entry met whose
     * ex-dividend date is not earlier than the given date. The result is null if the date is null,
     * the data is not valid or absent, or nothing matches.
     */
    public final String formatDividendDate(DateTime dividendDate, FormatDefinition df) {
        String reta = null;
        if (dividendDate != null && valid) {
            if (dividends != null) {

                // For example, with entries in list order Jul 10, Apr 10, Jan 10 and a date of Mar
                // 1, index 2 (Jan 10) is passed over and index 1 (Apr 10) is used.
                for (int i = dividends.size() - 1; i >= 0; i--) {
                    DividendInfo info = (DividendInfo) dividends.get(i);

                    if (info.exDividendDate == null) {
                        continue;
                    }

                    // if date <= ex-dividend date then mark it
                    if (dividendDate.timestamp <= info.exDividendDate.timestamp) {
                        // amount
                        String amt = "";
                        if (Price.isValid(info.amount)) {
                            boolean usdc = "USD".equalsIgnoreCase(info.currency);
                            // USD amounts get a dollar prefix, and others get the currency code as
                            // a suffix, or -- if it is empty. If df formats 0.5 as 0.50, this
                            // gives $ 0.50 for USD and 0.50 EUR for EUR. An invalid amount leaves
                            // the text empty.
                            amt = ((usdc) ? "$ " : "") + df.format(info.amount) + ((usdc) ? "" : " " + CommonUtils.nonEmptyStringOrDefault((Object) info.currency, "--"));
                        }
                        // The message takes six values: symbol, ex-dividend date, amount text,
                        // then declaration, record and payment dates, with each missing date shown
                        // as --.
                        reta = LCToolTip.wrapHtml(languageManager.format3("comp.chart.markers.dividend.info", new Object[]{symbol, ((info.exDividendDate != null) ? info.exDividendDate.toDateString() : "--"), amt, ((info.declarationDate != null) ? info.declarationDate.toDateString() : "--"), ((info.recordDate != null) ? info.recordDate.toDateString() : "--"), ((info.paymentDate != null) ? info.paymentDate.toDateString() : "--")}));
                        break;
                    }

                }
            }
        }
        return reta;

    }

    /**
     * One parsed dividend entry; the second constructor argument is stored as the declaration
     * date.
     */
    final class DividendInfo {
        DateTime exDividendDate;
        DateTime declarationDate;
        DateTime recordDate;
        DateTime paymentDate;
        double amount;
        String currency;

        public DividendInfo(DateTime exdiv, DateTime extmpnull, DateTime rdt, DateTime pdt, double amt, String cur) {
            this.exDividendDate = exdiv;
            this.declarationDate = extmpnull;
            this.recordDate = rdt;
            this.paymentDate = pdt;
            this.amount = amt;
            this.currency = cur;
        }
    }

    /**
     * A listener added after the load finished gets one queued call on the event thread, while one
     * added earlier is called by the load task instead. Duplicates are ignored.
     */
    public final void addListener(final DividendInfoListener dil) {
        if (!dividendListeners.contains(dil)) {
            dividendListeners.add(dil);
            if (valid) {
                SwingUtilities.invokeLater(new Runnable() {

                    public final void run() {
                        dil.onDividendInfoChanged();
                    }
                });
            }
        }
    }

    public final void removeListener(DividendInfoListener dil) {
        if (dividendListeners.contains(dil)) {
            dividendListeners.remove(dil);
        }
    }

    public DateTime getRetrievedDateTime() {
        return retrievedDateTime;
    }

    /**
     * Runs listeners synchronously on the caller's thread, which is the pool thread for the
     * results of a load, passing the old and new value even when they are equal.
     */
    final void setStatus(int val) {
        int old = status;
        status = val;

        final List cp = new ArrayList(statusListeners);
        for (Iterator iter = cp.iterator(); iter.hasNext();) {
            final StatusListener sl = (StatusListener) iter.next();
            sl.onStatusChanged(this, old, status);
        }
    }
}
