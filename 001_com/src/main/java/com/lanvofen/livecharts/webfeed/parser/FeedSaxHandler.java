package com.lanvofen.livecharts.webfeed.parser;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.Pair;

import java.util.Date;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects the data of an RSS or Atom feed.
 */
public class FeedSaxHandler extends DefaultHandler {
    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(FeedSaxHandler.class);
    /**
     * Feed-level data and items are collected here during a single parse.
     */
    private FeedData feedData = new FeedData();
    /**
     * Replaced at each item or entry start and never cleared, so item fields are set only after an
     * isInItem check.
     */
    private FeedItem currentItem;
    /**
     * Stack of (namespace, local name) pairs with the innermost element first. All tag checks use
     * local names, so the parser must be namespace-aware.
     */
    private LinkedList elementStack = new LinkedList();
    /**
     * Representation of text buffer for parsing.
     */
    private StringBuilder textBuffer = new StringBuilder();

    /**
     * Checks the tag.
     *
     * @param tag Represente the tag which will be checked.
     * @return <code>boolean</code> true if <code>tag</code> is "item" or "entry".
     */
    private static boolean isItemTag(final String tag) {
        return tag.equals("item") || tag.equals("entry");
    }

    /**
     * Check if the current tag is in <code>channel</code> tag or not.
     *
     * @return <code>boolean</code> value true if the current tag is in <code>channel</code> otherwise returns false.
     */
    private boolean isInChannel() {
        // Called after endElement pops the ending element, so the first entry is that element's
        // parent.
        String parentElement = (String) ((Pair) elementStack.getFirst()).getB();
        return parentElement.equals("channel") || parentElement.equals("feed") || parentElement.equals("RDF");
    }

    /**
     * Returns true if the current tag is in the <code>item</code> tag, otherwise returns false.
     *
     * @return <code>boolean</code> true if the current tag is in the <code>item</code> tag, othrwise returns false.
     */
    private boolean isInItem() {
        return isItemTag((String) ((Pair) elementStack.getFirst()).getB());
    }

    /**
     * Receive notification of the start of an element.
     *
     * @param namespaceURI The Namespace URI, or the empty string if the element
     *		 has no Namespace URI or if Namespace processing is not being performed.
     * @param localName    The local name (without prefix), or the empty string if
     *		 Namespace processing is not being performed.
     * @param qName        The qualified name (with prefix), or the empty string if
     *		 qualified names are not available.
     * @param atts         The attributes attached {@link Attributes} interface.
     * @see   Attributes
     */
    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) {
        // Pushed before the checks below, so index 1 holds the parent of this element.
        elementStack.addFirst(new Pair(namespaceURI, localName));
        if (isItemTag(localName)) {
            currentItem =  new FeedItem();
        } else if (localName.equals("link")) {
            // Atom links are read from attributes here, and only links whose type is text/html are
            // used.
            String type = atts.getValue("", "type");
            if ("text/html".equals(type)) {
                String href = atts.getValue("", "href");
                // The stack holds at least two entries here only when the link is not the root
                // element.
                String parentElement = (String) ((Pair) elementStack.get(1)).getB();
                if (parentElement.equals("feed")) {
                    feedData.setLink(href);
                } else if (parentElement.equals("entry")) {
                    currentItem.setLink(href);
                }
            }
        } else if (localName.equals("category")) {
            String parentElement = (String) ((Pair) elementStack.get(1)).getB();
            if (parentElement.equals("entry")) {
                // An Atom category takes its value from the term attribute; RSS categories take
                // their text in endElement.
                currentItem.addCategory(atts.getValue("", "term"));
            }
        }
        // Text is reset at every start tag, so it holds only the characters after the most recent
        // start, which is complete only for leaf elements.
        textBuffer = new StringBuilder();
    }

    /**
     * Receive notification of the end of an element.
     *
     * @param namespaceURI The Namespace URI, or the empty string if the element has no
     *		 Namespace URI or if Namespace processing is not being performed.
     * @param localName	The local name (without prefix), or the empty string if
     *		 Namespace processing is not being performed.
     * @param qName	The qualified name (with prefix), or the empty string if
     *		 Namespace processing is not being performed.
     * @throws SAXException any SAX exception, possibly wrapping another exception
     */
    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        // Start and end tags must pair up by namespace and local name; a mismatch stops the parse.
        Pair lastElement = (Pair) elementStack.removeFirst();
        if (!lastElement.equals(new Pair(namespaceURI, localName))) {
            LOGGER.error("Can't found matching tag for " + localName + " tag. Found end of " + localName + " tag.");
            throw new SAXException("Can't found matching tag for " + localName + " tag");
        }
        String text = textBuffer.toString().trim();
        if (isItemTag(localName)) {
            // Items are kept only when their parent is channel or feed; items placed elsewhere are
            // dropped.
            if (isInChannel()) {
                feedData.feedItems.add(currentItem);
            }
        } else if (localName.equals("id") || localName.equals("guid")) {
            if (isInItem()) {
                currentItem.setGuid(text);
            }
        } else if (localName.equals("title")) {
            // Channel-level titles are checked before item titles.
            if (isInChannel()) {
                feedData.setTitle(text);
            } else if (isInItem()) {
                currentItem.setTitle(text);
            }
        } else if (localName.equals("link")) {
            // RSS links take their element text. An Atom link inside an entry does not match
            // "item", so its text never overwrites the href.
            String parentElement = (String) ((Pair) elementStack.getFirst()).getB();
            if (parentElement.equals("channel")) {
                feedData.setLink(text);
            } else if (parentElement.equals("item")) {
                currentItem.setLink(text);
            }
        } else if (localName.equals("language")) {
            if (isInChannel()) {
                feedData.setLanguage(text);
            }
        } else if (((lastElement.getA().equals("") || lastElement.getA().equals("http://purl.org/rss/1.0/")) && lastElement.getB().equals("description"))
                || lastElement.getB().equals("summary")) {
            // Reached for a description without a namespace, or a summary in any namespace.
            if (isInChannel()) {
                feedData.setDescription(text);
            } else if (isInItem()) {
                currentItem.setDescription(text);
            }
        } else if (localName.equals("pubDate") || localName.equals("updated") || (localName.equals("date") && namespaceURI.equals("http://purl.org/dc/elements/1.1/"))) {
            // The parsed date is never null; unparseable text yields the current time.
            Date date = DateParser.parse(text);
            if (isInChannel()) {
                feedData.setPubDate(date);
            } else if (isInItem()) {
                currentItem.setPubDate(date);
            }
        } else if (localName.equals("category")) {
            // RSS categories only; Atom categories were handled from attributes at the start tag.
            String parentElement = (String) ((Pair) elementStack.getFirst()).getB();
            if (parentElement.equals("item")) {
                currentItem.addCategory(text);
            }
        } else if ((localName.equals("author") || (localName.equals("creator") && namespaceURI.equals("http://purl.org/dc/elements/1.1/"))) && isInItem()) {
            // Author comes from an author element or a Dublin Core creator, and only inside an
            // item.
            currentItem.setAuthor(text);
        }
    }

    /**
     * Receive notification of an element data.
     * <p/>
     * <p>Adds characters to text buffer.</p>
     *
     * @param ch     The characters.
     * @param start  The start position in the character array.
     * @param length The number of characters to use from the character array.
     */
    @Override
    public void characters(final char[] ch, final int start, final int length) {
        // SAX may deliver an element's text in several chunks, so they are appended rather than
        // replaced.
        textBuffer.append(ch, start, length);
    }

    /**
     * Returns parsed set of data.
     *
     *  @return <code>FeedData</code> object which contains all data parsed tags.
     */
    public FeedData getFeedData() {
        return feedData;
    }
}
