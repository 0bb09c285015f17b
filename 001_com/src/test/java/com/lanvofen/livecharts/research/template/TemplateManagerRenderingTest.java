/*
 * Renders research templates by id through TemplateManager. loadTemplates takes template texts
 * keyed by id from session properties, createProvider pairs a template with TemplateData, and
 * render writes the HTML, with release always called afterwards. The tests cover lists,
 * conditions, URL parameters and the functions model; templates that fail to compile and render as
 * an empty string; XML elements used directly as a model; and an id whose text is loaded again.
 * TemplateManager is one shared instance, so each test loads the texts it needs.
 */
package com.lanvofen.livecharts.research.template;

import static org.junit.Assert.assertEquals;

import com.lanvofen.livecharts.research.template.xml.XMLElementModel;
import com.lanvofen.util.struct.LCSessionProperties;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Research templates rendered through the template manager and the FreeMarker 1.x stand-in.
 */
public class TemplateManagerRenderingTest {

    /**
     * Both values are plain strings, so the template can compare last to the empty string.
     */
    private static Map record(String symbol, String last) {
        Map record = new HashMap();
        record.put("sym", symbol);
        record.put("last", last);
        return record;
    }

    private static String render(String templateId, TemplateData data) {
        // The provider is released in finally, so it is freed even when rendering throws.
        TemplateAndModelProvider provider = TemplateManager.createProvider(templateId, data);
        try {
            return provider.render();
        } finally {
            provider.release();
        }
    }

    @Test
    public void rendersListOfRecordsWithConditionsParamsAndFunctions() {
        LCSessionProperties texts = new LCSessionProperties();
        // The leading comment names the functions model and appears in the output exactly as
        // written.
        texts.setProperty("movers", "<!-- MODELS_START functions MODELS_END -->"
                + "<h1>${title} ${symbol}</h1>"
                + "<list records as r><if r.sym == \"IBM\">*<elseif r.last == \"\">?<else>-</if>${r.sym}=${r.last};</list>"
                + "<if missing>never<elseif b == \"x y\">[${b}]</if>"
                + "<a href=\"q?s=${functions.urlEncode(records[1].sym + \" & co\")}\">${records[0][\"sym\"]}</a>");
        TemplateManager.getInstance().loadTemplates(texts);

        List records = new ArrayList();
        records.add(record("IBM", "101.5"));
        records.add(record("MSFT", ""));
        records.add(record("ORCL", "12"));
        Map properties = new HashMap();
        properties.put("title", "Movers");
        properties.put("records", records);

        // The third argument is a query string: b=x%20y decodes to "x y", which the second if
        // matches, while missing is not defined, so its branch is skipped.
        String html = render("movers", new TemplateData("IBM", properties, "a=1&b=x%20y"));
        // IBM gets *, MSFT with an empty last gets ?, and ORCL gets -; records[1].sym plus " & co"
        // encodes to MSFT+%26+co, with each space as +.
        assertEquals("<!-- MODELS_START functions MODELS_END --><h1>Movers IBM</h1>"
                + "*IBM=101.5;?MSFT=;-ORCL=12;[x y]<a href=\"q?s=MSFT+%26+co\">IBM</a>", html);
    }

    @Test
    public void brokenTemplateRendersAsTheEmptyFallback() {
        LCSessionProperties texts = new LCSessionProperties();
        // A list with no "as" variable and an if with no closing tag both render as an empty
        // string rather than throwing.
        texts.setProperty("broken", "<list records>${x}</list>");
        texts.setProperty("unclosed", "<if x>open");
        TemplateManager.getInstance().loadTemplates(texts);
        TemplateData data = new TemplateData("IBM", new HashMap(), null);

        assertEquals("", render("broken", data));
        assertEquals("", render("unclosed", data));
    }

    @Test
    public void rendersXmlElementsByAttributeAndChildElements() throws Exception {
        String xml = "<news><item id=\"1\"><title>Up</title></item><item id=\"2\"><title>Down</title></item></news>";
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        SimpleHash model = new SimpleHash();
        // Through XMLElementModel, news.item lists the item children, i.id reads the id attribute
        // and i.title reads the child element's text.
        model.put("news", new XMLElementModel(root));

        // Built straight from a stream, without going through TemplateManager.
        Template template = new Template(new ByteArrayInputStream(
                "<list news.item as i>${i.id}:${i.title} </list>${news.item[1].title}".getBytes(StandardCharsets.UTF_8)));
        StringWriter out = new StringWriter();
        template.process(model, new PrintWriter(out));
        // Index 1 is the second item, Down.
        assertEquals("1:Up 2:Down Down", out.toString());
    }

    @Test
    public void reloadedTemplateTextReplacesTheCompiledOne() {
        LCSessionProperties texts = new LCSessionProperties();
        texts.setProperty("greeting", "old ${symbol}");
        TemplateManager.getInstance().loadTemplates(texts);
        TemplateData data = new TemplateData("IBM", new HashMap(), null);
        assertEquals("old IBM", render("greeting", data));

        // The same id is loaded again with new text, and the next render uses it instead of the
        // template compiled earlier.
        texts.setProperty("greeting", "new ${symbol}");
        TemplateManager.getInstance().loadTemplates(texts);
        assertEquals("new IBM", render("greeting", data));
    }
}
