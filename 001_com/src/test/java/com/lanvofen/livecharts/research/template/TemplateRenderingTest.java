/*
 * Renders templates straight from their text against SimpleHash models, without TemplateManager.
 * The models are lists of maps turned into template models by CommonUtils.toTemplateModel, XML
 * read through XMLElementModel, and the FSML quotes model fed by a local HTTP server. render
 * compiles the text, processes it into a StringWriter and returns what was written. The FSML test
 * polls, because its quotes arrive in the background and read as the placeholder "[ ]" until then.
 */
package com.lanvofen.livecharts.research.template;

import static org.junit.Assert.assertEquals;

import com.lanvofen.livecharts.research.template.fsml.FSMLModelProvider;
import com.lanvofen.livecharts.research.template.xml.XMLElementModel;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;

import freemarker.template.SimpleHash;
import freemarker.template.Template;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateScalarModel;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Research templates rendered from the models the program builds: records converted by
 * CommonUtils.toTemplateModel, and XML documents read through the xml models.
 */
public class TemplateRenderingTest {

    private static String render(String text, SimpleHash model) throws Exception {
        Template template = new Template(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        StringWriter out = new StringWriter();
        template.process(model, new PrintWriter(out));
        return out.toString();
    }

    /**
     * last is an Object so that the records can hold a double, a NaN and an integer.
     */
    private static Map record(String symbol, Object last) {
        Map record = new HashMap();
        record.put("sym", symbol);
        record.put("last", last);
        return record;
    }

    @Test
    public void rendersRecordsWithListAndConditions() throws Exception {
        List records = new ArrayList();
        // 101.5 prints as written, NaN prints empty and counts as false for !r.last, and the
        // integer 12 prints without a decimal.
        records.add(record("IBM", Double.valueOf(101.5)));
        records.add(record("MSFT", Double.valueOf(Double.NaN)));
        records.add(record("ORCL", Integer.valueOf(12)));
        SimpleHash model = new SimpleHash();
        model.put("title", "Movers");
        model.put("records", CommonUtils.toTemplateModel(records));

        // records[2]["sym"] reads a field by a quoted key: the third record's symbol, ORCL.
        String html = render("<h1>${title}</h1><list records as r>"
                + "<if r.sym == \"IBM\">*<elseif !r.last>?<else>-</if>${r.sym}=${r.last};</list>"
                + "<if missing>never<else>${records[2][\"sym\"]}</if>", model);
        assertEquals("<h1>Movers</h1>*IBM=101.5;?MSFT=;-ORCL=12;ORCL", html);
    }

    @Test
    public void rendersXmlByAttributesAndChildElements() throws Exception {
        String xml = "<news><item id=\"1\"><title>Up</title></item><item id=\"2\"><title>Down</title></item></news>";
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        SimpleHash model = new SimpleHash();
        model.put("news", new XMLElementModel(root));

        // news.story names no child element, so that if is false and prints nothing.
        assertEquals("1:Up 2:Down |Down|", render("<list news.item as i>${i.id}:${i.title} </list>"
                + "|${news.item[1].title}|<if news.story>story</if>", model));
    }

    /** Asks the FSML quotes for a field of a symbol until it is no longer the placeholder. */
    private static String awaitQuote(TemplateHashModel quotes, String symbol, long millis) throws Exception {
        // Starts as the placeholder so the loop asks at least once.
        String value = "[ ]";
        // Asks every 100 ms until the value is no longer "[ ]" or the time runs out; the last
        // value is returned either way, so a timeout returns the placeholder.
        for (long end = System.currentTimeMillis() + millis; "[ ]".equals(value) && System.currentTimeMillis() < end; Thread.sleep(100))
            value = ((TemplateScalarModel) ((TemplateHashModel) quotes.get(symbol)).get("last")).getAsString();
        return value;
    }

    @Test
    public void fsmlQuotesArriveAfterASymbolTheServerDoesNotAnswer() throws Exception {
        // Loopback server on a free port: /snapshot answers IBM with last 101.5 and any other
        // request with an empty quotes element.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/snapshot", exchange -> {
            byte[] body = (exchange.getRequestURI().getQuery().contains("symbols=IBM")
                ? "<quotes><quote request=\"IBM\" last=\"101.5\"/></quotes>" : "<quotes/>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The state is created with null, and its web-server parameter is set to the local
            // server's address, trailing slash included.
            LiveChartState.create(null).setParameter("PARAM_WEB_SERVER",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            // quotes is a hash keyed by symbol, and each symbol's hash gives fields such as last.
            TemplateHashModel quotes = (TemplateHashModel) ((SimpleHash) new FSMLModelProvider().getModel()).get("quotes");
            // the server knows no NOPE: asked again and again, it stays the placeholder
            assertEquals("[ ]", awaitQuote(quotes, "NOPE", 1000));
            // IBM still arrives, within five seconds, after NOPE went unanswered.
            assertEquals("101.5", awaitQuote(quotes, "IBM", 5000));
        } finally {
            // Stopped in finally, so the port is released even when an assert fails.
            server.stop(0);
        }
    }
}
