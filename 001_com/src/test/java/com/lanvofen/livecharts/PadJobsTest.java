/*
 * Drives single pad behaviours through their public calls and checks what each one shows, reports
 * or asks for. Most pads are built on a LiveChartState whose container is a dynamic proxy: it
 * answers the factory and the pad info, and it gives empty properties, false, 0 or null to every
 * other call. Chart checks go through onIbmChart, ibmChart and chartPad. That path starts a local
 * market-data server on a free port, opens an McSession on it, loads a symbol and waits for bars,
 * then runs the check and always disposes the session and closes the server. Swing work runs on
 * the event thread through invokeAndWait, and each wait is a bounded loop of short sleeps.
 */
package com.lanvofen.livecharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvofen.imaf.ApplicationManager;
import com.lanvofen.imaf.MQWidget;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.ProxiableChartDataSource;
import com.lanvofen.jmaf.charts.SimpleHeaderCell;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.annotation.Text;
import com.lanvofen.jmaf.charts.study.StudyFactory;
import com.lanvofen.jmaf.charts.tool.TextTool;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.portfolio.PortfolioAdapter;
import com.lanvofen.jmaf.portfolio.PortfolioSession;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.waterfall.WaterfallProvider;
import com.lanvofen.jmaf.waterfall.WaterfallSession;
import com.lanvofen.jmafkit.marketcenter.McSession;
import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.portfolio.Portfolio;
import com.lanvofen.livecharts.portfolio.PortfolioPosition;
import com.lanvofen.livecharts.portfolio.PortfolioTypes;
import com.lanvofen.livecharts.waterfall.WaterfallPad;
import com.lanvofen.livecharts.webfeed.WebFeedPad;
import com.lanvofen.livecharts.applets.BrowserPad;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.LiveChartsFactory;
import com.lanvofen.livecharts.apptools.logging.LoggingFrame;
import com.lanvofen.livecharts.chart.LCChartPad;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.jtemplate.JTemplatePad;
import com.lanvofen.livecharts.print.table.OptionChainVirtualTable;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.actions.MouseGesture;
import com.lanvofen.livecharts.common.EditableComboBox;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.marketdata.MarketDataServer;
import standin.web.WebBackEnd;

/**
 * Jobs of the pads: the chart's interval box, studies (the volume study on the stand-in's bars) and
 * header cells, a drawing tool's point snapped to a bar, the browser pad's page address, the template
 * pad's symbol, the waterfall's watch list, the log window of a debug user's Util menu and the printed
 * page of an option chain.
 */
public class PadJobsTest
{
    @Test
    public void intervalBoxReportsChosenValuesButNotItsFilling()
    {
        // Collects every value the box reports, in order, so the test can compare the whole
        // sequence.
        final List<Object> reported = new ArrayList<Object>();
        // The anonymous subclass overrides onSelected to record each value instead of acting on
        // it.
        EditableComboBox box = new EditableComboBox(8, false, true)
        {
            @Override
            protected void onSelected(Object value)
            {
                reported.add(value);
            }
        };
        box.addItem("TICK");
        box.addItem("D");
        // Adding items must not count as a choice, so nothing has been reported yet.
        assertTrue(reported.isEmpty());

        box.setSelectedItem("D");
        box.setSelectedItem("5");
        // Each setSelectedItem reports once, whether or not the value was already listed.
        assertEquals("[D, 5]", reported.toString());
        // a chosen value that is not listed is added after the listed ones
        assertEquals("5", box.getItemAt(2));
        // typed text is reported on Enter
        box.getEditor().setItem("30");
        // processKeyBindings sends Enter through the editor's key bindings directly, so the box
        // needs no window or focus.
        SwingUtilities.processKeyBindings(new KeyEvent(box.getEditor().getEditorComponent(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        assertEquals("[D, 5, 30]", reported.toString());
    }

    /** A chart pad in a pad container that answers with empty settings, on the given session. */
    private static LCChartPad chartPad(Session session)
    {
        // The pad info says which pad type the container describes.
        LCSessionProperties info = new LCSessionProperties();
        info.setProperty("type", "chart");
        final LCPadInfo padInfo = new LCPadInfo(info);
        final LiveChartsFactory factory = new LiveChartsFactory();
        // The proxy handler must give false and 0 for boolean and int return types, because a
        // dynamic proxy whose handler returns null for a primitive return type throws a
        // NullPointerException.
        LiveChartState state = LiveChartState.create((LCPadContainer) Proxy.newProxyInstance(LCPadContainer.class.getClassLoader(),
            new Class[] { LCPadContainer.class }, (proxy, method, args) -> "getMonsoonFactory".equals(method.getName()) ? factory
                : "getPadInfo".equals(method.getName()) ? padInfo
                : method.getReturnType() == LCSessionProperties.class ? new LCSessionProperties()
                : method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null));
        // The session may be null for checks that need no market data.
        state.setSession(session);
        // The pad's own properties are kept apart from the pad info that the container returns.
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("type", "chart");
        return new LCChartPad(state, props);
    }

    @Test
    public void upwardGestureWithAShortJogIsTheUpGesture()
    {
        // 60 pixels up, a 7-pixel jog to the upper right, 60 pixels up again
        MouseGesture drawn = new MouseGesture(java.util.Arrays.asList(
            new Point(100, 200), new Point(100, 140), new Point(105, 135), new Point(105, 75)));
        // The diagonal step of 5 pixels across and 5 up, between two upward runs of 60 pixels,
        // must not count as a stroke of its own, so the gesture equals a plain upward one.
        assertEquals(new MouseGesture("N"), drawn);
    }

    @Test
    public void chartOffersEveryStudyWhenItsPadInfoNamesNone()
    {
        // No session is needed, because only the lists of studies and tools are read.
        LCChartPad pad = chartPad(null);
        // Every call on this data source answers null.
        ProxiableChartDataSource bars = (ProxiableChartDataSource) Proxy.newProxyInstance(ProxiableChartDataSource.class.getClassLoader(),
            new Class[] { ProxiableChartDataSource.class }, (proxy, method, args) -> null);
        List<String> offered = new ArrayList<String>();
        for (StudyFactory study : pad.getChartPanel().getStudyFactories(false, bars))
            offered.add(study.getName());
        // The assertion checks a subset only, and its message prints the full offered list on
        // failure.
        assertTrue(offered.toString(), offered.containsAll(java.util.Arrays.asList("MA", "RSI", "BOLL")));
        // and the drawing tools besides the selection
        assertTrue(pad.getChartPanel().getChartTools().length > 10);
    }

    @Test
    public void volumeStudyOfAChartGivesItsBarsVolumes() throws Exception
    {
        onIbmChart(chart -> {
            final TimeSeries bars = ((ChartDataSource) chart.getMainLayerObject()).getTimeSeries();
            // The study is added on the event thread, and invokeAndWait returns once it is added.
            SwingUtilities.invokeAndWait(() -> chart.addStudiesFromString("VOL", false));
            // the study's volumes of the ten bars before the current one, against the bars' volumes
            final TimeSeries study = ((ChartDataSource) chart.getStudies()[0]).getTimeSeries();
            String volumes = null;
            String expected = null;
            // Up to 200 rounds of 50 ms, about 10 s, until both strings match, since the study's
            // values may trail the bars; after the loop the assertion reports the last pair.
            for (int i = 0; i < 200 && (volumes == null || !volumes.equals(expected)); i++)
            {
                Thread.sleep(50);
                // Both last-bar iterators are taken again each round, so bars that arrive in the
                // meantime are included.
                TimeSeriesIterator last = bars.getLastBarIterator();
                TimeSeriesIterator studyLast = study.getLastBarIterator();
                volumes = expected = "";
                // Offsets run from -1 to -10 from the last bar, so the last bar itself is never
                // compared.
                for (int bar = 1; bar <= 10; bar++)
                {
                    // Both strings are built the same way, so the doubles are formatted alike and
                    // only their values can differ.
                    volumes += studyLast.getDoubleValueAt(StandardFields.volume, -bar) + " ";
                    expected += last.getDoubleValueAt(StandardFields.volume, -bar) + " ";
                }
            }
            assertEquals(expected, volumes);
        });
    }

    @Test
    public void homeKeyShowsTheFirstBarOfTheChartAndEndTheLast() throws Exception
    {
        onIbmChart(chart -> {
            final TimeSeries bars = ((ChartDataSource) chart.getMainLayerObject()).getTimeSeries();
            final LayerGroup group = chart.getChartSpace().getLayerGroup(0);
            final TimeScaleControl scale = group.getTopLayer().getTimeScale();
            // The time-scale panel gets a width of 600 pixels so that dateToX has room to place
            // bars.
            scale.getRealPanel().setSize(600, 30);
            DateTime first = new DateTime();
            TimeSeriesIterator head = bars.getHead();
            head.moveForward();
            head.seekTo(first);
            DateTime last = new DateTime();
            bars.getLastBarIterator().seekTo(last);

            // the first bar is shown whole at the left edge
            SwingUtilities.invokeAndWait(() -> press(group.getRealPanel(), KeyEvent.VK_HOME));
            int x = scale.dateToX(first);
            // x must be at least 0 and less than that bar's width, which puts the whole first bar
            // inside the left edge.
            assertTrue("first bar at " + x, x >= 0 && x < scale.barWidthFor(first));
            SwingUtilities.invokeAndWait(() -> press(group.getRealPanel(), KeyEvent.VK_END));
            // After End, the scale's reference time must equal the last date in milliseconds.
            assertEquals(last.millis, scale.getReferenceTime().millis);
        });
    }

    @Test
    public void drawingToolPointNearABarsHighSnapsToIt() throws Exception
    {
        onIbmChart(chart -> {
            final Layer layer = chart.getChartSpace().getLayerGroup(0).getTopLayer();
            // The time scale is 600 pixels wide and the vertical scale 400 pixels high, and the
            // scale is fitted to the visible data, so valueToY maps the high inside the panel.
            layer.getTimeScale().getRealPanel().setSize(600, 30);
            layer.getVerticalScale().setSize(50, 400);
            layer.getVerticalScale().scaleToVisibleData();
            DateTime time = new DateTime();
            int x = layer.stepToX(300, time);
            // The bar at or before the chosen time supplies the high that the point should snap
            // to.
            double high = ((ChartDataSource) chart.getMainLayerObject()).getTimeSeries().getSmallerOrEqualIterator(time).getDoubleValue(StandardFields.high);
            int y = layer.getVerticalScale().valueToY(high);
            // 5 pixels above the bar's high, past the chart's markers of the bars
            assertEquals(y, layer.snapPoint(x, y - 5).y);
        });
    }

    @Test
    public void textToolPutsTheTextWhereTheChartIsClicked() throws Exception
    {
        onIbmChart(chart -> {
            final Layer layer = chart.getChartSpace().getLayerGroup(0).getTopLayer();
            final Component panel = layer.getLayerGroup().getRealPanel();
            // The frame gives the chart a visible window, which the text tool's click and key
            // handling work in.
            final javax.swing.JFrame frame = new javax.swing.JFrame();
            SwingUtilities.invokeAndWait(() -> {
                // The top ancestor is added to the frame rather than the panel, so the panel keeps
                // its place among the chart's components.
                Component root = panel;
                while (root.getParent() != null)
                    root = root.getParent();
                frame.add(root);
                frame.setSize(800, 600);
                frame.setVisible(true);
                // The text tool is chosen before the click, so the click places text rather than
                // selecting.
                chart.getChartSpace().setChartTool(new TextTool("text"));
                MouseListener[] mouse = panel.getMouseListeners();
                KeyListener[] keys = panel.getKeyListeners();
                MouseEvent click = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK, 300, 200, 1, false, MouseEvent.BUTTON1);
                // Only the last mouse and key listeners of the panel are called: click, type one
                // character, then click the same point again, all on the event thread.
                mouse[mouse.length - 1].mouseClicked(click);
                keys[keys.length - 1].keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
                mouse[mouse.length - 1].mouseClicked(click);
            });
            Text text = null;
            // If several Text objects are found, the last one is kept.
            for (LayerObject object : layer.getAllLayerObjects())
                if (object instanceof Text)
                    text = (Text) object;
            assertNotNull(text);
            // the text's anchor lies half a line above the click
            int y = 200 - text.getHalfLineHeight(panel);
            // A tolerance of 1 pixel allows for rounding between the value and the y coordinate.
            assertEquals(y, layer.getYCoordinate(text.getControlPoints()[0].getValue()), 1);
            // The frame is disposed only after the assertions have passed.
            frame.dispose();
        });
    }

    /**
     * Unlike Runnable, the check may throw checked exceptions, which onIbmChart passes on.
     */
    private interface ChartCheck
    {
        void run(ChartPanel chart) throws Exception;
    }

    /** Runs the check on a chart pad's chart of IBM, on a market-data stand-in of its own. */
    private static void onIbmChart(ChartCheck check) throws Exception
    {
        // Port 0 starts the server on a free port, and the session connects to the port the server
        // reports.
        MarketDataServer server = MarketDataServer.start(0);
        McSession session = new McSession("127.0.0.1", server.getPort(), "demo", MarketDataServer.keyFor("demo"), 0);
        try
        {
            // If the check throws, the finally block still disposes the session and then closes
            // the server.
            check.run(ibmChart(session));
        }
        finally
        {
            session.dispose();
            server.close();
        }
    }

    /** A chart pad's chart of IBM on the session, once it holds 20 bars. */
    private static ChartPanel ibmChart(McSession session) throws Exception
    {
        final ChartPanel chart = chartPad(session).getChartPanel();
        // The main object is set on the event thread, and its bars then fill in as data arrives.
        SwingUtilities.invokeAndWait(() -> chart.setMainObject("IBM"));
        final TimeSeries bars = ((ChartDataSource) chart.getMainLayerObject()).getTimeSeries();
        // Up to 200 rounds of 50 ms, about 10 s, for at least 20 bars, so the checks have bars to
        // scroll and snap to.
        for (int i = 0; i < 200 && bars.getBarCount() < 20; i++)
            Thread.sleep(50);
        assertTrue(bars.getBarCount() >= 20);
        return chart;
    }

    private static void press(Component target, int key)
    {
        // A key-pressed event carries no character, so CHAR_UNDEFINED is used, with no modifiers.
        KeyEvent event = new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED);
        // The listeners are called directly, not through the event queue, so the key has been
        // handled when press returns.
        for (KeyListener listener : target.getKeyListeners())
            listener.keyPressed(event);
    }

    @Test
    public void headerCellPaintedAsTheChartPaintsItDrawsItsText()
    {
        chartPad(null);   // sets up the chart's panels
        SimpleHeaderCell cell = new SimpleHeaderCell(Color.black);
        cell.setBackground(Color.white);
        cell.setText("IBM");
        cell.setSize(60, 20);
        // An ARGB image starts fully transparent, so pixels the cell never paints are not counted.
        BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_ARGB);
        // the chart's panel paints a cell through its paint
        cell.paint(image.getGraphics());
        int dark = 0;
        for (int x = 0; x < 60; x++)
            for (int y = 0; y < 20; y++)
                if (image.getRGB(x, y) >>> 24 == 255 && (image.getRGB(x, y) & 0xff) < 128)
                    dark++;
        // More than 10 dark pixels is taken as text having been drawn.
        assertTrue("no text drawn", dark > 10);
    }

    @Test
    public void browserPadAddsTheSymbolToItsPageAddress()
    {
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("url", "http://host/page?name=welcome");
        // With true the symbol placeholder is appended after an ampersand, because the address
        // already has a query, and with false the address comes back unchanged.
        assertEquals("http://host/page?name=welcome&symbol={symbol}", BrowserPad.buildUrlTemplate("browser", props, true));
        assertEquals("http://host/page?name=welcome", BrowserPad.buildUrlTemplate("browser", props, false));
    }

    @Test
    public void debugUsersUtilMenuOpensTheLogWindow() throws Exception
    {
        // The back end keeps its state in a fresh temporary directory and listens on a free port.
        WebBackEnd backEnd = new WebBackEnd(null, Files.createTempDirectory("webstate").toFile());
        backEnd.start(0);
        Properties params = new Properties();
        // The home address is built from the port the back end actually took.
        params.setProperty("home", "http://127.0.0.1:" + backEnd.getPort() + "/work/");
        params.setProperty("username", "trader");
        params.setProperty("password", "trader42");
        final MQWidget widget = new MQWidget(params);
        final JFrame frame = new JFrame();
        try
        {
            SwingUtilities.invokeAndWait(() -> {
                frame.getContentPane().add(widget);
                frame.setSize(900, 500);
                frame.setVisible(true);
            });
            // Up to 300 rounds of 100 ms, about 30 s, for the widget to start; on failure the
            // status message is shown.
            for (int i = 0; i < 300 && !widget.isStarted(); i++)
                Thread.sleep(100);
            assertTrue(widget.getStatusMessage(), widget.isStarted());
            // the Util menu's log item, as the user clicks it
            final JMenuItem[] logItem = new JMenuItem[1];
            // The search recurses by hand, because a JMenu holds its items in its popup, which
            // getMenuComponents returns and getComponents does not.
            SwingUtilities.invokeAndWait(() -> new Object() {
                void find(Component c) {
                    if (c instanceof JMenuItem && ActionInfo.GENERAL_LOG.getName().equals(((JMenuItem) c).getText()))
                        logItem[0] = (JMenuItem) c;
                    Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                        : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
                    for (Component child : children)
                        find(child);
                }
            }.find(frame));
            assertNotNull("no log item in the Util menu", logItem[0]);
            // doClick runs the log item as a user click would.
            SwingUtilities.invokeAndWait(() -> logItem[0].doClick());
            // An empty invokeAndWait returns only after the events queued by the click have run,
            // so the log window has been opened by then.
            SwingUtilities.invokeAndWait(() -> { });

            LoggingFrame log = LoggingFrame.getOpenInstance();
            assertTrue(log.isShowing());
            final JTextArea[] text = new JTextArea[1];
            // The first JTextArea anywhere under the log window's content pane is taken as its
            // text.
            new Object() {
                void find(Container c) {
                    for (Component child : c.getComponents()) {
                        if (child instanceof JTextArea) text[0] = (JTextArea) child;
                        else if (child instanceof Container) find((Container) child);
                    }
                }
            }.find(log.getContentPane());
            // The log text must already contain an INFO entry, and it is printed if the check
            // fails.
            assertTrue(text[0].getText(), text[0].getText().contains("INFO"));
        }
        finally
        {
            // Cleanup closes the log window, disposes the frame on the event thread, disposes the
            // application manager and stops the back end, even when an assertion fails.
            LoggingFrame.closeIfOpen();
            SwingUtilities.invokeAndWait(frame::dispose);
            ApplicationManager.dispose();
            backEnd.stop();
        }
    }

    @Test
    public void templatePadKeepsTheSymbolItIsGiven()
    {
        LCSessionProperties info = new LCSessionProperties();
        info.setProperty("type", "jtemplate");
        info.setBoolean("hassymbol", true);
        final LCPadInfo padInfo = new LCPadInfo(info);
        final LiveChartsFactory factory = new LiveChartsFactory();
        // a page that can unlink its pads and knows the template pad type
        LiveChartState state = LiveChartState.create((LCPadContainer) Proxy.newProxyInstance(LCPadContainer.class.getClassLoader(),
            new Class[] { LCPadContainer.class }, (proxy, method, args) -> "getMonsoonFactory".equals(method.getName()) ? factory
                : "getSymbolAutocompleteManager".equals(method.getName()) ? factory.getSymbolAutocompleteManager()
                : "getPadInfo".equals(method.getName()) ? padInfo
                : "getPadInfos".equals(method.getName()) ? Collections.singletonMap("jtemplate", padInfo)
                : "canUnlink".equals(method.getName()) ? Boolean.TRUE
                : method.getReturnType() == LCSessionProperties.class ? new LCSessionProperties()
                : method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null));
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("type", "jtemplate");
        JTemplatePad pad = new JTemplatePad(state, props);
        pad.setSymbol("IBM");
        assertEquals("IBM", pad.getSymbol());
        // an empty symbol leaves the pad's symbol as it was
        pad.setSymbol("");
        assertEquals("IBM", pad.getSymbol());
    }

    @Test
    public void waterfallWatchlistLoadsAChosenNfsListAndWatchesItsSymbols() throws Exception
    {
        // Each list that the waterfall session is asked to watch is recorded here.
        final List<Object> watched = new ArrayList<Object>();
        // the NFS adapter answers the list's positions; the waterfall session records what it is asked to watch
        final Object adapter = Proxy.newProxyInstance(PortfolioAdapter.class.getClassLoader(), new Class[] { PortfolioAdapter.class },
            (proxy, method, args) -> "exportPortfolio".equals(method.getName())
                ? new StringBuffer("nfsprtfl.status=ok\nname=A1001\ncount=2\npos0.id=MSFT\npos1.id=IBM\n") : null);
        final Object portfolios = Proxy.newProxyInstance(PortfolioSession.class.getClassLoader(), new Class[] { PortfolioSession.class },
            (proxy, method, args) -> "getPortfolioAdapterFor".equals(method.getName()) ? adapter : null);
        final Object waterfall = Proxy.newProxyInstance(WaterfallSession.class.getClassLoader(), new Class[] { WaterfallSession.class },
            (proxy, method, args) -> {
                if (!"getWaterfallProvider".equals(method.getName()))
                    return null;
                // The collection is copied, so later changes to the pad's own list cannot alter
                // what was recorded.
                watched.add(new ArrayList<Object>((java.util.Collection<?>) args[0]));
                return Proxy.newProxyInstance(WaterfallProvider.class.getClassLoader(), new Class[] { WaterfallProvider.class },
                    (p2, m2, a2) -> m2.getReturnType() == int.class ? Integer.valueOf(2) : m2.getReturnType() == OpinionInfoListener.class
                        ? Proxy.newProxyInstance(OpinionInfoListener.class.getClassLoader(), new Class[] { OpinionInfoListener.class }, (p3, m3, a3) -> "") : null);
            });
        final LiveChartsFactory factory = new LiveChartsFactory();
        LCSessionProperties info = new LCSessionProperties();
        info.setProperty("type", "waterfall");
        final LCPadInfo padInfo = new LCPadInfo(info);
        LiveChartState state = LiveChartState.create((LCPadContainer) Proxy.newProxyInstance(LCPadContainer.class.getClassLoader(),
            new Class[] { LCPadContainer.class }, (proxy, method, args) -> "getMonsoonFactory".equals(method.getName()) ? factory
                : "getPadInfo".equals(method.getName()) ? padInfo
                : method.getReturnType() == LCSessionProperties.class ? new LCSessionProperties()
                : method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null));
        // getSession-style calls are matched on the class argument; calls without arguments get
        // null before args[0] is read.
        state.setSession((Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class[] { Session.class },
            (proxy, method, args) -> args == null ? null : args[0] == PortfolioSession.class ? portfolios : args[0] == WaterfallSession.class ? waterfall : null));
        // The permission is set so that the pad offers lists of this portfolio type.
        state.setParameter("PERMISSION_NFS_PORTFOLIO", "true");
        Portfolio account = new Portfolio("A1001", PortfolioTypes.nfsPortfolioType);
        account.setServerId("A1001");

        LCSessionProperties props = new LCSessionProperties();
        props.setInt("mode", 1);
        final WaterfallPad pad = new WaterfallPad(state, props);
        // Activating the pad builds its components, among them the picker found below.
        pad.activate();
        final LCTreeButton[] picker = new LCTreeButton[1];
        // The search walks the pad's containers, and the last LCTreeButton found becomes the
        // picker.
        new Object() {
            void find(java.awt.Container c) {
                for (java.awt.Component child : c.getComponents()) {
                    if (child instanceof LCTreeButton) picker[0] = (LCTreeButton) child;
                    else if (child instanceof java.awt.Container) find((java.awt.Container) child);
                }
            }
        }.find(pad);
        // Choosing the account runs on the event thread, as a user choice would.
        SwingUtilities.invokeAndWait(() -> picker[0].onValueSelected(account));
        // Each round sleeps 20 ms on the event thread through invokeAndWait, up to 100 rounds, so
        // work already queued there runs between rounds.
        for (int i = 0; i < 100 && watched.isEmpty(); i++)
            SwingUtilities.invokeAndWait(() -> { try { Thread.sleep(20); } catch (InterruptedException e) { } });
        // Exactly one watch request, holding the list's two position ids in the order of the saved
        // list.
        assertEquals("[[MSFT, IBM]]", watched.toString());
        // Loading the chosen list marks the account as loaded.
        assertTrue(account.isLoaded());
    }

    @Test
    public void webFeedPadPrintAsksWhatToPrint() throws Exception
    {
        LCSessionProperties info = new LCSessionProperties();
        info.setProperty("type", "webfeed");
        final LCPadInfo padInfo = new LCPadInfo(info);
        final LiveChartsFactory factory = new LiveChartsFactory();
        LiveChartState state = LiveChartState.create((LCPadContainer) Proxy.newProxyInstance(LCPadContainer.class.getClassLoader(),
            new Class[] { LCPadContainer.class }, (proxy, method, args) -> "getMonsoonFactory".equals(method.getName()) ? factory
                : "getPadInfo".equals(method.getName()) ? padInfo
                : method.getReturnType() == LCSessionProperties.class ? new LCSessionProperties()
                : method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null));
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("type", "webfeed");
        final WebFeedPad pad = new WebFeedPad(state, props);
        // the print settings dialog is modal, so it is shown from a later event
        SwingUtilities.invokeLater(pad::printPad);
        Dialog asked = null;
        // Up to 100 rounds of 50 ms, taking any showing Dialog as the one the print asked with.
        for (int i = 0; i < 100 && asked == null; i++)
        {
            Thread.sleep(50);
            for (Window window : Window.getWindows())
                if (window instanceof Dialog && window.isShowing())
                    asked = (Dialog) window;
        }
        assertNotNull(asked);
        // The dialog is disposed on the event thread so that the modal printPad call can return.
        SwingUtilities.invokeAndWait(asked::dispose);
    }

    @Test
    public void optionChainPrintsTheHeaderAndFooterTextsItIsGiven() throws Exception
    {
        JTable[] parts = new JTable[3];
        for (int i = 0; i < 3; i++)
        {
            // Three tables of 2 rows and 1 column, each column 10 pixels wide, make up the option
            // chain.
            parts[i] = new JTable(2, 1);
            parts[i].getColumnModel().getColumn(0).setWidth(10);
        }
        OptionChainVirtualTable table = new OptionChainVirtualTable(parts[0], parts[1], parts[2]);
        table.setWithBorder(false);
        // The page is 400 by 300 with no margins, the same size as the image drawn on.
        Paper paper = new Paper();
        paper.setSize(400, 300);
        paper.setImageableArea(0, 0, 400, 300);
        PageFormat format = new PageFormat();
        format.setPaper(paper);
        BufferedImage page = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        // The image is filled white first, so only printed pixels count as dark.
        g.setColor(Color.white);
        g.fillRect(0, 0, 400, 300);
        // Page 0 is printed with the header and footer formats, where the page number fills {0}.
        table.getPrintable(JTable.PrintMode.NORMAL, new MessageFormat("Option chain, page {0}"), new MessageFormat("Page {0} of the printed option chain")).print(g, format, 0);
        // the texts are centred at the top and the bottom of the page, wider than the 45 pixels of
        // the columns in its middle
        int header = 0, footer = 0;
        // The scan covers the left 170 columns of the top 15 and bottom 15 rows, left of the
        // narrow columns in the middle, so it counts only pixels of the header and footer texts.
        for (int x = 0; x < 170; x++)
            for (int y = 0; y < 15; y++)
            {
                header += (page.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
                footer += (page.getRGB(x, 299 - y) & 0xff) < 128 ? 1 : 0;
            }
        // More than 10 dark pixels are needed at each end, and both counts are printed on failure.
        assertTrue("header " + header + ", footer " + footer, header > 10 && footer > 10);
    }

    @Test
    public void portfolioPositionShowsItsMarketValue()
    {
        PortfolioPosition position = new PortfolioPosition("IBM");
        position.writeField(StandardActiveFields.PORTFOLIO_SHARES, Double.valueOf(2));
        position.writeField(StandardActiveFields.ENTRY_PRICE, Double.valueOf(100));
        position.writeField(StandardActiveFields.EXIT_PRICE, Double.valueOf(110));
        // Two shares at an exit price of 110 give a market value of 220, and at an entry price of
        // 100 a cost of 200.
        assertEquals(220, position.readDoubleField(StandardActiveFields.MARKET_VALUE), 0);
        assertEquals(200, position.readDoubleField(StandardActiveFields.COST), 0);
    }
}
