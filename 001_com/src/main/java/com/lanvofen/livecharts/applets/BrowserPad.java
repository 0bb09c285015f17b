/*
 * Shows a fetched web page inside a pad and reloads it when the pad's symbol, theme or font size
 * changes. The constructor builds the URL template once, and every reload then fills it from
 * padProperties through resolveUrl and hands the result to loadUrl. loadUrl fetches on its own
 * thread and posts the page back to the Swing event thread. A generation counter lets only the
 * newest request update the panel, so a slow earlier fetch cannot overwrite a later page.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.html.HtmlViewerPane;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Pad showing a web page. The page's URL template is the pad's "url" property or, by default,
 * the session property "TYPE.url"; placeholders such as {symbol}, {theme} and {fontsize} are
 * filled from the pad's properties (LCUtil.buildUrl). A pad whose info has "hassymbol" follows
 * its symbol: the template gets a symbol parameter when it has no {symbol} placeholder.
 */
public class BrowserPad extends LCPad {

    /**
     * Scrolling view of the fetched page.
     */
    public static final class BrowserPanel extends JPanel {
        private final HtmlViewerPane viewer = new HtmlViewerPane();

        public BrowserPanel() {
            super(new BorderLayout());
            // The viewer sits in a scroll pane, so pages longer than the pad can be scrolled.
            add(new JScrollPane(viewer), BorderLayout.CENTER);
        }

        public void setPage(String html) {
            viewer.setText(html);
            // Moving the caret to 0 shows a new page from its top rather than where the old one
            // was scrolled.
            viewer.setCaretPosition(0);
        }

        /**
         * Lays out and repaints the whole view, e.g. after another pad covered it.
         */
        public void forceRepaint() {
            revalidate();
            repaint();
            viewer.repaint();
        }
    }

    /**
     * Theme and font changes are written into this object, so later URL builds see them.
     */
    public LCSessionProperties padProperties;

    /**
     * Built once in the constructor; a later change to the "url" property is not picked up by this
     * pad.
     */
    public String urlTemplate;

    final BrowserPanel browserPanel;

    /**
     * Each load increments it, and a fetched page is shown only if its number is still the latest.
     */
    private final AtomicInteger loadGeneration = new AtomicInteger();

    public BrowserPad(LiveChartState state, LCSessionProperties properties) {
        super(state, "", properties);
        padProperties = properties;
        browserPanel = new BrowserPanel();
        add(browserPanel, BorderLayout.CENTER);
        LCPadInfo info = getPadInfo();
        if (info != null)
            getTitlebarPanel().setTitle(info.getLabel());
        urlTemplate = buildUrlTemplate(getType(), padProperties, hasSymbol());
        // The first page loads while the pad is still being built, using the pad's own symbol.
        loadUrl(resolveUrl(false));
    }

    private boolean hasSymbol() {
        LCPadInfo info = getPadInfo();
        return info != null && info.getProperties().getBoolean("hassymbol", false);
    }

    /**
     * The URL template of a browser pad type: the "url" of the properties, else the session
     * property "TYPE.url", else "".
     */
    public static String getUrl(String padType, LCSessionProperties properties, boolean hasSymbol) {
        String url = properties != null ? properties.getProperty("url") : null;
        if (CommonUtils.isEmpty(url)) {
            LiveChartState state = LiveChartState.getInstance();
            LCPadContainer container = state != null ? state.getLcPadContainer() : null;
            if (container != null && container.getDefaultSessionProperties() != null)
                url = container.getDefaultSessionProperties().getProperty(padType + ".url");
        }
        // An absent template becomes "", so callers can use length() and indexOf without a null
        // check.
        return CommonUtils.stringOrDefault(url, "");
    }

    /**
     * The template of getUrl; for a symbol pad whose template has no {symbol}, a "symbol"
     * query parameter is added.
     */
    public static String buildUrlTemplate(String padType, LCSessionProperties properties, boolean hasSymbol) {
        String url = getUrl(padType, properties, hasSymbol);
        // Example: "page?x=1" becomes "page?x=1&symbol={symbol}", while "page" becomes
        // "page?symbol={symbol}".
        if (hasSymbol && url.length() > 0 && url.indexOf("{symbol}") < 0)
            url = url + (url.indexOf('?') < 0 ? "?" : "&") + "symbol={symbol}";
        return url;
    }

    /**
     * The page URL: the template filled from the pad's properties. With useStateSymbol the
     * application's current symbol stands for {symbol}, else the pad's own.
     */
    public String resolveUrl(boolean useStateSymbol) {
        // The symbol is set on props, never on padProperties; with useStateSymbol it is left empty
        // instead of carrying the pad's symbol.
        LCSessionProperties props = padProperties.copy();
        props.setProperty("symbol", useStateSymbol ? "" : CommonUtils.stringOrDefault(getSymbol(), ""));
        return LCUtil.buildUrl(urlTemplate, props);
    }

    /**
     * Fetches the page off the event thread and shows it; a failure shows the error text.
     */
    public void loadUrl(final String url) {
        // An empty URL returns before taking a generation, so a fetch that is already running
        // still gets shown.
        if (CommonUtils.isEmpty(url))
            return;
        final int generation = loadGeneration.incrementAndGet();
        new Thread(new Runnable() {
            public final void run() {
                String html;
                try {
                    html = CommonUtils.fetchUrlContent(url).toString();
                } catch (Exception e) {
                    // A failed fetch still produces a page, so the pad shows the URL and error
                    // message instead of keeping its old content.
                    html = "<html><body>" + url + "<br>" + e.getMessage() + "</body></html>";
                }
                final String page = html;
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        // This check runs on the event thread, after any newer loadUrl call has
                        // already raised the counter.
                        if (generation == loadGeneration.get())
                            browserPanel.setPage(page);
                    }
                });
            }
        }, "BrowserPad").start();
    }

    /**
     * The page is reloaded with {theme} set to the new theme.
     */
    public void changeTheme(String themeId) {
        padProperties.setProperty("theme", themeId);
        loadUrl(resolveUrl(false));
    }

    /**
     * The page is reloaded with {fontsize} set to the new font size.
     */
    public void changeFontSize(String fontId) {
        padProperties.setProperty("fontsize", fontId);
        loadUrl(resolveUrl(false));
    }

    public void setSymbol(String symbol) {
        String old = getSymbol();
        // The old symbol is read before super.setSymbol replaces it, so setting the same symbol
        // again causes no reload.
        super.setSymbol(symbol);
        // urlTemplate is null while the LCPad constructor runs.
        if (urlTemplate != null && hasSymbol() && !CommonUtils.isEmpty(symbol) && !symbol.equals(old))
            loadUrl(resolveUrl(false));
    }

    public boolean isLinkable() {
        return hasSymbol();
    }

    public boolean supportsDisplayProps() {
        return false;
    }

    /**
     * A browser pad has no display properties of its own.
     */
    public void showProperties() {
    }
}
