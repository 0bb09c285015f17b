package com.lanvofen.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvofen.imaf.ApplicationManager;
import com.lanvofen.imaf.widget.IMAFChart;
import com.lanvofen.imaf.widget.IMAFQuote;
import com.lanvofen.imaf.widget.extintegration.ExtPriceSubscriber.ExtField;
import com.lanvofen.imaf.widget.extintegration.InstrumentExpiry;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.chart.LCChartPad;
import com.lanvofen.livecharts.newquotes.QuotePad;
import com.lanvofen.livecharts.pats.PatsMQWidget;
import com.lanvofen.livecharts.runtime.LiveChartState;

import java.nio.file.Files;
import java.util.HashMap;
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
 * IMAF widgets get their pads from the full login, and the PATS widget's provider prices reach the
 * records its pads subscribed.
 */
public class EmbeddingExamplesTest {
    private WebBackEnd backEnd;
    private JFrame frame;

    @Before
    public void startBackEnd() throws Exception {
        backEnd = new WebBackEnd(null, Files.createTempDirectory("webstate").toFile());
        backEnd.start(0);
    }

    @After
    public void stop() throws Exception {
        if (frame != null) SwingUtilities.invokeAndWait(frame::dispose);
        ApplicationManager.dispose();
        backEnd.stop();
    }

    private String home() {
        return "http://127.0.0.1:" + backEnd.getPort() + "/work/";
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
        SwingUtilities.invokeAndWait(() -> { });

        assertTrue(quote.getPad() instanceof QuotePad);
        assertEquals("IBM", quote.getPad().getProperties().getProperty("symbols"));
        assertTrue(chart.getPad() instanceof LCChartPad);
        assertEquals("IBM", chart.getSymbol());
    }

    @Test
    public void patsProviderPricesReachThePadsRecords() throws Exception {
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
        assertEquals("[NYMEX/Crude Oil/DEC26, CME/E-mini S&P 500/MAR27]", feed.subscribed.keySet().toString());

        InstrumentExpiry crude = feed.subscribed.keySet().iterator().next();
        Map<ExtField, Object> prices = new HashMap<ExtField, Object>();
        prices.put(ExtField.BID, 12.5);
        widget.updatePrice(crude, prices);
        ActiveRecord record = ((ActiveRecordSession) LiveChartState.getInstance().getSession()
                .getFacet(ActiveRecordSession.class)).getActiveRecordFor(new RawSymbolName("NYMEX/Crude Oil/DEC26"));
        for (int i = 0; i < 50 && record.readDoubleField(StandardActiveFields.bid) != 12.5; i++) Thread.sleep(100);
        assertEquals(12.5, record.readDoubleField(StandardActiveFields.bid), 0.0);

        // the example's trade (last with its time and size) becomes the record's last
        widget.updatePrice(crude, feed.tick(1).get(crude));
        double last = feed.subscribed.get(crude);
        for (int i = 0; i < 50 && record.readDoubleField(StandardActiveFields.last) != last; i++) Thread.sleep(100);
        assertEquals(last, record.readDoubleField(StandardActiveFields.last), 0.0);
    }
}
