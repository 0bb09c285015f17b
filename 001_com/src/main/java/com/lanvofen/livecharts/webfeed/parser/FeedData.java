/*
 * Holds the channel-level data of a parsed RSS or Atom feed together with its items.
 * FeedSaxHandler fills the fields as their elements close and appends each finished item to the
 * list.
 */
package com.lanvofen.livecharts.webfeed.parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Container for the data of a atom feed.
 */
public final class FeedData {
    private String title;
    private String link;
    private String language;
    private String description;
    /**
     * Set from pubDate, updated or Dublin Core date text through DateParser, which uses the
     * current date for empty or unrecognized text.
     */
    private Date pubDate;
    /**
     * Package-visible so FeedSaxHandler can append FeedItem objects directly, in the order their
     * elements close.
     */
    List feedItems = new ArrayList();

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

    public final String getLanguage() {
        return language;
    }

    public final void setLanguage(String language) {
        this.language = language;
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

    /**
     * Returns the live list, not a copy.
     */
    public final List getFeedItems() {
        return feedItems;
    }
}
