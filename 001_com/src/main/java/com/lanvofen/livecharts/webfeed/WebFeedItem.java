/*
 * One entry of a feed, with its id, link, title, content, date, author, tags and read flag, plus
 * an MD5 hex of the id and a separate webFeedMd5 string. Two items are equal when both id and
 * webFeedMd5 match, so the same id with two different webFeedMd5 values gives two distinct items.
 * setId keeps md5 in step with id, and the full constructor goes through setId. No constructor
 * sets webFeedMd5; only setWebFeedMd5 does.
 */
package com.lanvofen.livecharts.webfeed;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.common.CommonUtils;

import java.io.Serializable;
import java.util.Date;

public final class WebFeedItem implements Serializable {

    private String id;
    private String md5;
    private String webFeedMd5;
    private String url;
    private String title;
    private String content;
    private Date date;
    private String author;
    private String tags;

    private boolean read;


    /**
     * Leaves id and md5 null until setId is called.
     */
    public WebFeedItem() {}

    public WebFeedItem(String id, String url, String title, String content, Date date, String author, String tags) {
        setId(id);
        this.url = url;
        this.title = title;
        this.content = content;
        setDate(date);
        this.author = author;
        this.tags = tags;
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WebFeedItem that = (WebFeedItem) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (webFeedMd5 != null ? !webFeedMd5.equals(that.webFeedMd5) : that.webFeedMd5 != null) return false;
        return true;
    }

    /**
     * Combines the same two fields as equals, with the usual 31 multiplier, so equal items hash
     * alike.
     */
    public final int hashCode() {
        int result;
        result = (id != null ? id.hashCode() : 0);
        result = 31 * result + (webFeedMd5 != null ? webFeedMd5.hashCode() : 0);
        return result;
    }

    /**
     * Content, author and tags are left out of the text.
     */
    public final String toString() {
        return "WebFeedItem{" +
                "id='" + id + '\'' +
                ", md5='" + md5 + '\'' +
                ", webFeedMd5='" + webFeedMd5 + '\'' +
                ", url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", date='" + date + '\'' +
                ", read=" + read +
                '}';
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
        // Recomputing the hash on every set keeps md5 matching the current id.
        this.md5 = CommonUtils.md5Hex(id);
    }

    public final String getMd5() {
        return md5;
    }

    public final String getWebFeedMd5() {
        return webFeedMd5;
    }

    public final void setWebFeedMd5(String webFeedMd5) {
        this.webFeedMd5 = webFeedMd5;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getContent() {
        return content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final boolean isRead() {
        return read;
    }

    public final void setRead(boolean read) {
        this.read = read;
    }

    public final String getAuthor() {
        return author;
    }

    public final String getTags() {
        return tags;
    }

    /**
     * Looks up the owning feed through WebFeedManager on every call and returns that feed's name.
     */
    public final String getSource() {
        return WebFeedManager.getInstance().getFeedOf(this).getName();
    }

    public final Date getDate() {
        return date;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    /**
     * Converts the stored Date on every call instead of keeping a DateTime.
     */
    public final DateTime getDateTime() {
        return DateTime.fromDate(date);
    }
}
