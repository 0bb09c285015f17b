/*
 * Runs the quote table, quote grid, hot list pad and forex table against a market data server
 * started on a free local port, with an McSession to it set as the application's session. setUp
 * builds the state from a proxy pad container that supplies the factory and empty defaults, loads
 * interest rates and creates a quote table. tearDown releases that table's rows, disposes the
 * session and closes the server, in that order. Values arrive asynchronously, so tests poll with
 * await before asserting. The hot list test adds a loopback HTTP server that serves the lists as
 * XML.
 */
package com.lanvofen.livecharts.newquotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.blackscholes.InterestRates;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.EmptyActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmafkit.marketcenter.McSession;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LiveChartsFactory;
import com.lanvofen.livecharts.forex.ForexProperties;
import com.lanvofen.livecharts.forex.ForexTable;
import com.lanvofen.livecharts.hotlists.HotListTree;
import com.lanvofen.livecharts.hotlists.HotlistPad;
import com.lanvofen.livecharts.hotlists.data.HotListData;
import com.lanvofen.livecharts.quotegrid.QuoteGrid;
import com.lanvofen.livecharts.quotegrid.QuoteGridCellElement;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.struct.LCSessionProperties;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.marketdata.MarketDataServer;

/**
 * The quotes pad's table, the quote grid and the hot list pad against the market-data server
 * stand-in: symbols typed in (or a picked hot list's) make rows (tiles) whose values follow the
 * trades, and an unknown symbol's row reports an error.
 */
public class QuotePadsStandInTest
{
  private MarketDataServer server;
  private McSession session;
  private LiveChartState state;
  private QuoteTable table;

  @Before
  public void setUp() throws Exception
  {
    // Port 0 picks a free port, which getPort returns for the session.
    server = MarketDataServer.start(0);
    final LiveChartsFactory factory = new LiveChartsFactory();
    // A pad container answering the pads' look-ups with empty settings, as a page holds them.
    state = LiveChartState.create((LCPadContainer) Proxy.newProxyInstance(LCPadContainer.class.getClassLoader(),
      new Class[] { LCPadContainer.class }, (proxy, method, args) -> "getMonsoonFactory".equals(method.getName()) ? factory
        : method.getReturnType() == LCSessionProperties.class ? new LCSessionProperties()
        : method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null));
    // The login key comes from the server class's keyFor for the same user name.
    session = new McSession("127.0.0.1", server.getPort(), "demo", MarketDataServer.keyFor("demo"), 0);
    state.setSession(session);
    // Interest rates are loaded from empty properties before any table is built.
    InterestRates.load(new LCSessionProperties());
    table = new QuoteTable(new DefaultQuoteFactory(), null, null, state);
  }

  @After
  public void tearDown()
  {
    // Rows are released while the session is still open; the session is then disposed before the
    // server closes.
    table.releaseRows();
    session.dispose();
    server.close();
  }

  /**
   * Polls up to 200 × 50 ms = 10 s, then checks once more, so a timeout fails with the given
   * message.
   */
  private static void await(String what, Callable<Boolean> condition) throws Exception
  {
    for (int i = 0; i < 200 && !condition.call(); i++)
      Thread.sleep(50);
    assertTrue(what, condition.call());
  }

  /**
   * Finds the column from the field's position in getFields. A missing cell gives null, which the
   * await conditions treat as not ready yet.
   */
  private String text(int row, ActiveField field)
  {
    Object cell = table.getQuotesModel().getValueAt(row, Arrays.asList(table.getQuotesModel().getFields()).indexOf(field));
    return cell == null ? null : String.valueOf(((QuoteTableModel.QuoteCell) cell).getValue());
  }

  @Test
  public void typedSymbolsMakeLiveRows() throws Exception
  {
    table.setFields(new ActiveField[] { StandardActiveFields.last, StandardActiveFields.volume, StandardActiveFields.time, StandardActiveFields.date });
    // setFields puts the symbol field in column 0 ahead of the given fields, which is why symbols
    // are typed into column 0.
    assertEquals(StandardActiveFields.symbol, table.getQuotesModel().getFields()[0]);
    // Each clearRow appends an empty row, giving two rows to type into.
    table.getQuotesModel().clearRow();
    table.getQuotesModel().clearRow();
    table.setValueAt("eurusd-fx", 0, 0);
    table.setValueAt("IBM", 1, 0);
    // The typed symbol is stored in upper case.
    assertEquals("EURUSD-FX", table.getQuotesModel().getSymbols()[0]);
    await("IBM last", () -> text(1, StandardActiveFields.last) != null && !"".equals(text(1, StandardActiveFields.last)));
    // Time text contains two-digit hours and minutes; the date is three two-digit groups separated
    // by slashes.
    assertTrue(text(1, StandardActiveFields.time).matches(".*\\d\\d:\\d\\d.*"));
    assertTrue(text(1, StandardActiveFields.date).matches("\\d\\d/\\d\\d/\\d\\d"));
    // Captures the current last value, then waits for a later trade to change it.
    final String first = text(0, StandardActiveFields.last);
    await("EURUSD-FX last moves", () -> !first.equals(text(0, StandardActiveFields.last)));
  }

  @Test
  public void unknownSymbolRowIsInError() throws Exception
  {
    // A symbol the server does not serve.
    table.insertRow("NOSUCH", -1, 0);
    final QuotesRowDataProvider row = table.getQuotesModel().getDataProvider(0);
    // Waits for status 2, then checks that the symbol cell carries the warning mark.
    await("error status", () -> row.getStatus() == 2);
    assertTrue(((QuoteTableModel.QuoteCell) table.getQuotesModel().getValueAt(0, 0)).isWarningMarked());
  }

  @Test
  public void symbolTypedIntoGridTileGetsQuotes() throws Exception
  {
    state.setParameter("PARAM_WEB_SERVER", "http://127.0.0.1:1/");   // the tiles' chart extras find no web server
    QuoteGrid grid = new QuoteGrid(state, new LCSessionProperties());
    grid.getTable().setValueAt("MSFT", 0, 0);
    // The grid's model cell is a tile object holding the symbol and its record.
    final QuoteGridCellElement tile = (QuoteGridCellElement) grid.getTable().getModel().getValueAt(0, 0);
    assertEquals("MSFT", tile.getSymbol());
    // The high field's formatted text is "N/A" until a value arrives.
    await("tile high", () -> !"N/A".equals(tile.getSymbolRecord().getFormattedValue(StandardActiveFields.high)));
    assertEquals(2, grid.getTable().getRowCount());
    grid.dispose();
  }

  @Test
  public void gridTileWithFlagsPaintsARecordWithoutThem() throws Exception
  {
    state.setParameter("PARAM_WEB_SERVER", "http://127.0.0.1:1/");   // the tiles' chart extras find no web server
    // a symbol that no session serves gets an empty record, as the session manager gives it
    final Object records = Proxy.newProxyInstance(ActiveRecordSession.class.getClassLoader(), new Class[] { ActiveRecordSession.class },
      (proxy, method, args) -> new EmptyActiveRecord());
    // Calls whose first argument is ActiveRecordSession.class get the empty-record session; every
    // other call is forwarded to the real session by reflection. The args null check covers
    // methods with no arguments.
    state.setSession((Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class[] { Session.class },
      (proxy, method, args) -> args != null && args[0] == ActiveRecordSession.class ? records : method.invoke(session, args)));
    QuoteGrid grid = new QuoteGrid(state, new LCSessionProperties());
    // The tile shows high and the status flags field, and the empty record has neither.
    grid.getQuoteGridProperties().activeFields = new ActiveField[][] { { StandardActiveFields.high, StandardActiveFields.STATUS_FLAGS } };
    grid.getTable().setValueAt("MSFT", 0, 0);
    // prepareRenderer returns the component that paints cell 0,0; it is sized and painted into an
    // off-screen image. Nothing is asserted afterwards, so the test passes if painting throws
    // nothing.
    final Component tile = grid.getTable().prepareRenderer(grid.getTable().getCellRenderer(0, 0), 0, 0);
    tile.setSize(200, 100);
    BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    tile.paint(image.getGraphics());
    grid.dispose();
  }

  /**
   * Depth-first search that returns the first component of the type, or null if there is none.
   */
  private static <T> T find(Container parent, Class<T> type)
  {
    for (Component child : parent.getComponents())
    {
      // A matching container is returned as is, without searching inside it.
      T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
      if (found != null)
        return found;
    }
    return null;
  }

  @Test
  public void pickedHotListShowsItsRowsWithoutARefresh() throws Exception
  {
    // the web server's hot lists: one data set holding one list of two symbols
    HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    web.createContext("/", exchange -> {
      // The reply is chosen by the decoded query: data sets, then the lists of a set, and
      // otherwise the items of a list.
      String query = exchange.getRequestURI().getQuery();
      byte[] body = (query.contains("action=getdatasets") ? "<datasets><dataset id=\"us\"><name>US Stocks</name></dataset></datasets>"
        : query.contains("action=gethotlists") ? "<hotlists><hotlist id=\"v\"><name>Most Active</name></hotlist></hotlists>"
        : "<items><item><symbol>IBM</symbol><value>5</value></item><item><symbol>MSFT</symbol><value>3</value></item></items>").getBytes("UTF-8");
      exchange.getResponseHeaders().add("Content-Type", "text/xml");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      // close ends the exchange; the body stream is not closed separately here.
      exchange.close();
    });
    web.start();
    try
    {
      state.setParameter("PARAM_WEB_SERVER", "http://127.0.0.1:" + web.getAddress().getPort());
      LCSessionProperties props = new LCSessionProperties();
      props.setProperty("tree.selbg", "(49,106,197)");
      HotlistPad pad = new HotlistPad(state, props);
      HotListTree tree = find(pad, HotListTree.class);
      QuoteTable hotTable = find(pad, QuoteTable.class);
      // The tree loads in the background, so the test waits for the node of set "us" and list "v".
      await("hot lists", () -> HotListData.getInstance().findNode((DefaultMutableTreeNode) tree.getModel().getRoot(), "us", "v") != null);
      // the user picks the list in the tree, as a click does
      SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(
        HotListData.getInstance().findNode((DefaultMutableTreeNode) tree.getModel().getRoot(), "us", "v").getPath())));
      // The XML has two items, so two quote rows are expected.
      await("rows of the picked list", () -> hotTable.getQuotesModel().getQuoteRowCount() == 2);
      pad.dispose();
    }
    finally
    {
      // Runs in finally, so the hot list data is shut down and the web server stopped even when an
      // await fails.
      HotListData.shutdown();
      web.stop(0);
    }
  }

  @Test
  public void forexSymbolsSavedWithoutTheNewTileKeepIt()
  {
    ForexTable forex = new ForexTable(new ForexProperties());
    // One saved symbol gives two cells; the extra cell is the new tile named in the test.
    forex.getForexModel().setSymbols("EURUSD-FX");
    assertEquals(1, forex.getForexModel().getSymbolsCount());
    assertEquals(2, forex.getForexModel().getCellsCount());
    forex.dispose();
  }
}
