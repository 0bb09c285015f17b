/*
 * Tests FeedSaxHandler on RSS 2.0, Atom and RDF documents, parsed the same way the feed thread
 * parses them. parse feeds UTF-8 bytes through a namespace-aware SAX parser and returns the
 * handler's FeedData once parsing ends. Every date is checked through utc, which formats it in
 * UTC, so the results do not depend on the machine's time zone.
 */
package com.lanvofen.livecharts.webfeed.parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * RSS 2.0, Atom and RDF feeds parsed into items with their dates, as the feed thread parses them.
 */
public class FeedSaxHandlerTest {

    private static FeedData parse(String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness is needed because Atom, RDF and Dublin Core elements are told apart
        // by their namespace URIs and prefixes.
        factory.setNamespaceAware(true);
        // Both kinds of external entities are off, so a document's declarations cannot pull in
        // outside files or URLs.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = factory.newSAXParser();
        FeedSaxHandler handler = new FeedSaxHandler();
        parser.parse(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), handler);
        // The feed data is complete only after parse returns.
        return handler.getFeedData();
    }

    private static String utc(Date date) {
        // Seconds are included so that time-zone offsets show up exactly in the checks.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    @Test
    public void rss2ItemsWithDatesAuthorsAndCategories() throws Exception {
        FeedData feed = parse("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>"
                + "<title>Markets</title><link>http://127.0.0.1/m</link><pubDate>Mon, 14 Dec 2026 08:00:00 GMT</pubDate>"
                + "<item><title>Rates</title><link>http://127.0.0.1/m/1</link><description>Held</description>"
                + "<pubDate>Mon, 14 Dec 2026 09:30:00 +0200</pubDate><author>desk</author>"
                + "<category>bonds</category><category>fed</category></item>"
                + "<item><title>Oil</title><guid>tag:oil-2</guid><pubDate>Sun, 13 Dec 2026 23:05:10 EST</pubDate>"
                + "<dc:creator>energy</dc:creator></item>"
                + "</channel></rss>");
        assertEquals("Markets", feed.getTitle());
        // A GMT date is already in UTC and keeps its time.
        assertEquals("2026-12-14 08:00:00", utc(feed.getPubDate()));
        List items = feed.getFeedItems();
        assertEquals(2, items.size());
        FeedItem first = (FeedItem) items.get(0);
        assertEquals("Rates", first.getTitle());
        assertEquals("http://127.0.0.1/m/1", first.getLink());
        assertEquals("Held", first.getDescription());
        // 09:30 at +0200 is 07:30 UTC.
        assertEquals("2026-12-14 07:30:00", utc(first.getPubDate()));
        assertEquals("desk", first.getAuthor());
        // Repeated category elements are gathered in document order.
        assertEquals(Arrays.asList("bonds", "fed"), first.getCategories());
        FeedItem second = (FeedItem) items.get(1);
        assertEquals("tag:oil-2", second.getGuid());
        // EST is UTC−5, so 23:05:10 on the 13th becomes 04:05:10 on the 14th, across midnight.
        assertEquals("2026-12-14 04:05:10", utc(second.getPubDate()));
        // With no author element, dc:creator supplies the author.
        assertEquals("energy", second.getAuthor());
    }

    @Test
    public void atomEntriesWithUpdatedDatesHtmlLinksAndTerms() throws Exception {
        FeedData feed = parse("<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Notes</title><link type=\"text/html\" href=\"http://127.0.0.1/n\"/>"
                + "<updated>2026-12-14T10:00:00Z</updated>"
                + "<entry><title>First</title><id>urn:n:1</id>"
                + "<link type=\"application/pdf\" href=\"http://127.0.0.1/n/1.pdf\"/>"
                + "<link type=\"text/html\" href=\"http://127.0.0.1/n/1\"/>"
                + "<updated>2026-12-14T11:15:30+01:00</updated><summary>One</summary>"
                + "<author><name>ann</name></author><category term=\"fx\"/></entry>"
                + "</feed>");
        assertEquals("Notes", feed.getTitle());
        // The feed link is taken from the href attribute of the text/html link.
        assertEquals("http://127.0.0.1/n", feed.getLink());
        assertEquals("2026-12-14 10:00:00", utc(feed.getPubDate()));
        List items = feed.getFeedItems();
        assertEquals(1, items.size());
        FeedItem entry = (FeedItem) items.get(0);
        assertEquals("First", entry.getTitle());
        assertEquals("urn:n:1", entry.getGuid());
        // The PDF link comes first, but the text/html link is the one chosen.
        assertEquals("http://127.0.0.1/n/1", entry.getLink());
        // 11:15:30 at +01:00 is 10:15:30 UTC.
        assertEquals("2026-12-14 10:15:30", utc(entry.getPubDate()));
        assertEquals("One", entry.getDescription());
        // The Atom author is read from its nested name element.
        assertEquals("ann", entry.getAuthor());
        // An Atom category gives its term attribute rather than element text.
        assertEquals(Arrays.asList("fx"), entry.getCategories());
    }

    @Test
    public void rdfItemsOutsideTheChannelWithDublinCoreDates() throws Exception {
        // The RDF items are siblings of the channel rather than its children, yet they are still
        // collected.
        FeedData feed = parse("<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<channel rdf:about=\"http://127.0.0.1/r\"><title>Wire</title><link>http://127.0.0.1/r</link>"
                + "<description>All news</description></channel>"
                + "<item rdf:about=\"http://127.0.0.1/r/1\"><title>Merger</title><link>http://127.0.0.1/r/1</link>"
                + "<description>Agreed</description><dc:date>2026-12-12T16:45:00Z</dc:date><dc:creator>wire</dc:creator></item>"
                + "<item rdf:about=\"http://127.0.0.1/r/2\"><title>Split</title><link>http://127.0.0.1/r/2</link>"
                + "<dc:date>2026-12-11</dc:date></item>"
                + "</rdf:RDF>");
        assertEquals("Wire", feed.getTitle());
        assertEquals("All news", feed.getDescription());
        List items = feed.getFeedItems();
        assertEquals(2, items.size());
        FeedItem first = (FeedItem) items.get(0);
        assertEquals("Merger", first.getTitle());
        assertEquals("http://127.0.0.1/r/1", first.getLink());
        assertEquals("Agreed", first.getDescription());
        assertEquals("2026-12-12 16:45:00", utc(first.getPubDate()));
        assertEquals("wire", first.getAuthor());
        // A dc:date with only a date reads as midnight UTC of that day.
        assertEquals("2026-12-11 00:00:00", utc(((FeedItem) items.get(1)).getPubDate()));
    }
}
