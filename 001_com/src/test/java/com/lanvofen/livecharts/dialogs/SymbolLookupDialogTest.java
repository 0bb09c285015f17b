/*
 * Checks that the symbol lookup dialog sends its search and login fields in the request body and
 * not in the URL. A loopback HTTP server records the raw query and the body of the request it
 * receives, and the application state is pointed at that server with user, password and cobrand
 * parameters. The dialog is then built and opened on the Swing thread, and the test polls until a
 * body has been recorded before asserting.
 */
package com.lanvofen.livecharts.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.struct.LCSessionProperties;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class SymbolLookupDialogTest
{
  private HttpServer server;
  private SymbolLookupDialog dialog;

  @After
  public void tearDown() throws Exception
  {
    // Disposing through invokeAndWait removes the window on the event thread before the server is
    // stopped; stop(0) does not wait for open exchanges.
    SwingUtilities.invokeAndWait(() -> dialog.dispose());
    server.stop(0);
  }

  @Test
  public void searchSendsTheCredentialsInTheBody() throws Exception
  {
    // Slot 0 holds the raw query and slot 1 the body; the array lets the handler, running on a
    // server thread, hand values to the test thread.
    final String[] request = new String[2];
    // Port 0 lets the system choose a free port, which is read back through getAddress for the web
    // server parameter.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      request[0] = exchange.getRequestURI().getRawQuery();
      request[1] = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
      // The reply is a count line followed by one comma-separated result, giving the dialog
      // something to parse.
      byte[] body = "1\nIBM,IBM,NYSE,Stock,International Business Machines\n".getBytes("ISO-8859-1");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
    // A pad container answering the dialog's look-ups with empty settings.
    LiveChartState state = LiveChartState.create((LCPadContainer) Proxy.newProxyInstance(LCPadContainer.class.getClassLoader(),
      new Class[] { LCPadContainer.class }, (proxy, method, args) -> method.getReturnType() == LCSessionProperties.class
        ? new LCSessionProperties() : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
    state.setParameter("PARAM_WEB_SERVER", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    state.setParameter("PARAM_USERNAME", "demo");
    state.setParameter("PARAM_PASSWORD", "k1");
    state.setParameter("PARAM_COBRAND_ID", "0");

    SwingUtilities.invokeAndWait(() -> {
      dialog = new SymbolLookupDialog();
      dialog.showLookupInMode(null, "IBM", false, false, true);
    });
    // Waits at most 100 × 100 ms = 10 s for a body; the assertions run whether or not one arrived.
    for (int i = 0; i < 100 && request[1] == null; i++)
      Thread.sleep(100);

    // A null raw query means the URL had no query string, so the credentials can appear only in
    // the body checked next.
    assertNull(request[0]);
    assertEquals("type=0&search=IBM&excodes=&exchange=&instrument=&total=0&offset=0&u=demo&p=k1&username=demo&key=k1&cbid=0", request[1]);
  }
}
