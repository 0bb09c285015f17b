/*
 * Holds the fields of one feed entry, read from an RSS item or an Atom entry. FeedSaxHandler
 * creates it when the element opens and fills it as child elements close. It adds the item to
 * FeedData when the entry closes directly inside a channel, feed or RDF element.
 */
package com.lanvofen.livecharts.webfeed.parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Container for the data of a feed item.
 */
public final class FeedItem {
    private String title;
    private String link;
    private String description;
    private Date pubDate;
    /**
     * Taken from either a guid or an id child element.
     */
    private String guid;
    /**
     * Category names in document order, from an Atom category's term attribute or an RSS
     * category's text.
     */
    private List categories = new ArrayList();
    /**
     * Taken from an author element or a Dublin Core creator element.
     */
    private String author;

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getLink() {
        return link;
    }

    public final void setLink(String link) {
        this.link = link;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final Date getPubDate() {
        return pubDate;
    }

    public final void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public final String getGuid() {
        return guid;
    }

    public final void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public final List getCategories() {
        return categories;
    }

    public final void addCategory(String aCategory) {
        categories.add(aCategory);
    }

    public final String getAuthor() {
        return author;
    }

    public final void setAuthor(String author) {
        this.author = author;
    }
}
