/*
 * Checks that saving an answer to an admin message posts its action, login and message fields as a
 * request body with no URL query. A loopback HTTP server records the raw query and the body, the
 * shared application state is pointed at it, and saveAnswer is called once. tearDown shuts the
 * manager down before stopping the server.
 */
package com.lanvofen.livecharts.runtime.adminmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

public class AdminMsgManagerTest
{
  private HttpServer server;

  @After
  public void tearDown()
  {
    AdminMsgManager.shutdown();
    server.stop(0);
  }

  @Test
  public void answerSendsTheCredentialsInTheBody() throws Exception
  {
    final String[] request = new String[2];
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      request[0] = exchange.getRequestURI().getRawQuery();
      request[1] = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
      byte[] body = "<ok/>".getBytes("ISO-8859-1");
      exchange.getResponseHeaders().add("Content-Type", "text/xml");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
    // The state is a shared instance, so it is created only when none exists yet.
    if (LiveChartState.getInstance() == null)
      LiveChartState.create(null);
    LiveChartState state = LiveChartState.getInstance();
    state.setParameter("PARAM_WEB_SERVER", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    state.setParameter("PARAM_USERNAME", "demo");
    state.setParameter("PARAM_PASSWORD", "k1");
    state.setParameter("PARAM_COBRAND_ID", "0");

    AdminMsgManager.getInstance().saveAnswer(new AdminMsgBean("7", "info", "", true, 500, 350, true, "t", "b"), 1, "", true);

    // The assertions follow saveAnswer directly, so the test expects the request to be complete
    // when the call returns.
    assertNull(request[0]);
    assertEquals("action=save&username=demo&password=k1&cbid=0&msgid=7&answer=1&answerurlid=", request[1]);
  }
}
