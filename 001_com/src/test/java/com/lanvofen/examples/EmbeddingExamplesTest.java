/*
 * Starts the web back end on a port the system picks, with its state in a new temporary folder. It
 * drives two embedding paths: IMAF widgets created before ApplicationManager.doLogin, and a
 * PatsMQWidget shown in a frame and fed prices through PatsWidgetExample.Feed. Pads are built and
 * updated asynchronously, so the test waits in polling loops with sleeps, and padValues reads the
 * shown values on the event thread. Teardown disposes the frame, then ApplicationManager, then
 * stops the back end, so each test starts with no logged-in manager.
 */
package com.lanvofen.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvofen.imaf.ApplicationManager;
import com.lanvofen.imaf.widget.IMAFChart;
import com.lanvofen.imaf.widget.IMAFQuote;
import com.lanvofen.imaf.widget.extintegration.ExtPriceSubscriber.ExtField;
import com.lanvofen.imaf.widget.extintegration.InstrumentExpiry;
import com.lanvofen.livecharts.chart.LCChartPad;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuoteFieldsPanel;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuotePanel;
import com.lanvofen.livecharts.newquotes.QuotePad;
import com.lanvofen.livecharts.pats.PatsMQWidget;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.web.WebBackEnd;

/**
 * The two embedding paths of the examples against the web back end stand-in on a free port: the
 * IMAF widgets get their pads from the full login, and the PATS widget's provider prices show in
 * the pads that subscribed them.
 */
public class EmbeddingExamplesTest {
    private WebBackEnd backEnd;
    private JFrame frame;

    @Before
    public void startBackEnd() throws Exception {
        backEnd = new WebBackEnd(null, Files.createTempDirectory("webstate").toFile());
        // Port 0 lets the system pick a free port, which home reads back through getPort.
        backEnd.start(0);
    }

    @After
    public void stop() throws Exception {
        // Only the PATS test sets frame, hence the null check; dispose runs on the event thread
        // and the test waits for it.
        if (frame != null) SwingUtilities.invokeAndWait(frame::dispose);
        ApplicationManager.dispose();
        backEnd.stop();
    }

    private String home() {
        return "http://127.0.0.1:" + backEnd.getPort() + "/work/";
    }

    /** The values the detailed quote pad of the instrument shows, by their labels. */
    private Map<String, String> padValues(final InstrumentExpiry instrument) throws Exception {
        final Map<String, String> values = new HashMap<String, String>();
        // The anonymous object gives the lambda a recursive method. The whole walk runs on the
        // event thread, where Swing changes the components.
        SwingUtilities.invokeAndWait(() -> new Object() {
            // ofInstrument turns true below a DetailedQuotePanel whose symbol equals the
            // instrument's string and stays true beneath it, so only fields panels inside that pad
            // are read.
            void find(Container c, boolean ofInstrument) {
                for (Component child : c.getComponents()) {
                    if (child instanceof DetailedQuoteFieldsPanel && ofInstrument)
                        for (Object pair : ((DetailedQuoteFieldsPanel) child).getLabelValueList())
                            values.put(((String[]) pair)[0], ((String[]) pair)[1].trim());
                    else if (child instanceof Container)
                        find((Container) child, ofInstrument || child instanceof DetailedQuotePanel
                                && instrument.toString().equals(((DetailedQuotePanel) child).getSymbol()));
                }
            }
        }.find(frame, false));
        return values;
    }

    @Test
    public void imafWidgetsGetTheirPadsFromTheFullLogin() throws Exception {
        Properties linked = new Properties();
        linked.setProperty("symbol", "IBM");
        linked.setProperty("unlinked", "false");
        IMAFChart chart = new IMAFChart("chart1", linked);
        linked.setProperty("symbols", "IBM");
        IMAFQuote quote = new IMAFQuote("quote1", linked);

        ApplicationManager.doLogin(home(), "demo", "demo123", true, "test", "1.0");
        // Waiting for an empty task on the event thread lets the work that login queued there run
        // before the asserts.
        SwingUtilities.invokeAndWait(() -> { });

        assertTrue(quote.getPad() instanceof QuotePad);
        assertEquals("IBM", quote.getPad().getProperties().getProperty("symbols"));
        assertTrue(chart.getPad() instanceof LCChartPad);
        assertEquals("IBM", chart.getSymbol());
    }

    @Test
    public void patsProviderPricesShowInThePads() throws Exception {
        Properties params = new Properties();
        params.setProperty("home", home());
        params.setProperty("username", "pats");
        params.setProperty("password", "pats123");
        PatsWidgetExample.Feed feed = new PatsWidgetExample.Feed();
        PatsMQWidget widget = new PatsMQWidget(params, feed);
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.getContentPane().add(widget);
            frame.setSize(800, 400);
            frame.setVisible(true);
        });

        // the page's two detailed quote pads subscribe their instruments with the provider
        for (int i = 0; i < 300 && feed.subscribed.size() < 2; i++) Thread.sleep(100);
        // The expected text depends on the order in which feed.subscribed returns its keys, and
        // the first key is the instrument used below.
        assertEquals("[NYMEX/Crude Oil/DEC26, CME/E-mini S&P 500/MAR27]", feed.subscribed.keySet().toString());

        InstrumentExpiry crude = feed.subscribed.keySet().iterator().next();
        Map<ExtField, Object> prices = new HashMap<ExtField, Object>();
        // 12.5 must show as 12.50, with two decimals.
        prices.put(ExtField.BID, 12.5);
        widget.updatePrice(crude, prices);
        // Polls for up to 5 seconds. The assert after it reads again, so a timeout fails showing
        // the actual value.
        for (int i = 0; i < 50 && !"12.50".equals(padValues(crude).get("Bid")); i++) Thread.sleep(100);
        assertEquals("12.50", padValues(crude).get("Bid"));

        // the example's trade (last with its time and size) shows as the pad's last
        widget.updatePrice(crude, feed.tick(1).get(crude));
        // The expected Last is the value subscribed holds for the instrument, formatted in the US
        // locale so the decimal point is a dot whatever the default locale.
        String last = String.format(Locale.US, "%.2f", feed.subscribed.get(crude));
        for (int i = 0; i < 50 && !last.equals(padValues(crude).get("Last")); i++) Thread.sleep(100);
        assertEquals(last, padValues(crude).get("Last"));
    }
}
