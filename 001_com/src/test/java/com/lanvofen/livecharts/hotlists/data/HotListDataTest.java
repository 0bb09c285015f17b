/*
 * Drives HotListData against a loopback HttpServer whose single handler chooses its reply from the
 * query string: the data set list, the hot lists of data set "us", an error document for any other
 * data set, and a fixed item list for everything else. The test starts a download, polls until the
 * status reads 2, builds the tree and looks nodes up by data set and hot list id. It then
 * refreshes one hot list and polls until its items arrive. Each test gets a new server on a free
 * port, and stopServer shuts HotListData down before stopping that server.
 */
package com.lanvofen.livecharts.hotlists.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The hot lists read from the web server's XML (data sets, their hot lists, a hot list's items)
 * into the tree the hot list pad shows. A loopback server answers the three requests.
 */
public class HotListDataTest
{
  private HttpServer server;

  /**
   * The checks run in order, so the "dataset=us" case must come before the catch-all gethotlists
   * error reply.
   */
  private static String reply(String query)
  {
    if (query.contains("action=getdatasets"))
      return "<datasets><dataset id=\"us\"><name>US Stocks</name></dataset><dataset id=\"ca\"><name>Canada</name></dataset></datasets>";
    if (query.contains("action=gethotlists") && query.contains("dataset=us"))
      return "<hotlists><hotlist id=\"g\"><name>Gainers</name><column1>Last</column1><column2>% Chg</column2></hotlist>"
        + "<hotlist id=\"v\"><name>Volume</name></hotlist></hotlists>";
    if (query.contains("action=gethotlists"))
      return "<errors><error>no hot lists</error></errors>";
    return "<items><item><symbol>IBM</symbol><value>5.25</value></item><item><symbol>MSFT</symbol><value>3.1</value></item></items>";
  }

  @Before
  public void startServer() throws Exception
  {
    // Port 0 lets the system pick a free port, and the port actually bound is read back from
    // getAddress when the web server parameter is set.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // getQuery returns null for a bare path; String.valueOf turns that into "null", which falls
      // through to the item reply.
      byte[] body = reply(String.valueOf(exchange.getRequestURI().getQuery())).getBytes("UTF-8");
      exchange.getResponseHeaders().add("Content-Type", "text/xml");
      // The body length is given up front so the response is sent with a fixed length, and closing
      // the stream ends the exchange.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
    // The shared state may already exist from another test, so it is created only when missing,
    // and the web server parameter is overwritten either way.
    if (LiveChartState.getInstance() == null)
      LiveChartState.create(null);
    LiveChartState.getInstance().setParameter("PARAM_WEB_SERVER", "http://127.0.0.1:" + server.getAddress().getPort());
  }

  @After
  public void stopServer()
  {
    HotListData.shutdown();
    server.stop(0);
  }

  @Test
  public void readsTheHotListsIntoTheTree() throws Exception
  {
    HotListData data = HotListData.getInstance();
    data.startDownload();
    // The download runs asynchronously, so this polls at most 100 times at 100 ms, about ten
    // seconds, until the status reads 2.
    for (int i = 0; i < 100 && data.getDownloadStatus() != 2; i++)
      Thread.sleep(100);
    assertEquals(2, data.getDownloadStatus());

    DefaultMutableTreeNode root = data.buildTree();
    assertEquals(2, root.getChildCount());
    DefaultMutableTreeNode us = (DefaultMutableTreeNode) root.getChildAt(0);
    assertEquals(2, us.getChildCount());
    // Canada gets the error reply, so its node is present in the tree but has no children.
    assertEquals(0, root.getChildAt(1).getChildCount());

    DefaultMutableTreeNode gainers = data.findNode(root, "us", "g");
    assertNotNull(gainers);
    HotList hotList = (HotList) gainers.getUserObject();
    assertEquals("Gainers", hotList.getName());
    assertEquals("% Chg", hotList.getColumn2());
    // A lookup needs both ids to match, and "g" exists only under "us".
    assertNull(data.findNode(root, "ca", "g"));

    data.refreshHotList(hotList, true);
    // Waits while the download is still running or no items have arrived yet, again for up to
    // about ten seconds.
    for (int i = 0; i < 100 && (hotList.isDownloading() || hotList.getTopValues().length == 0); i++)
      Thread.sleep(100);
    HotList.Item[] items = hotList.getTopValues();
    assertEquals(2, items.length);
    assertEquals("IBM", items[0].getSymbol());
    assertEquals("5.25", items[0].getValue());
  }
}
