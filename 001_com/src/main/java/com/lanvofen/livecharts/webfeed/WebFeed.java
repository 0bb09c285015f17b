package com.lanvofen.livecharts.webfeed;

import com.lanvofen.livecharts.common.Iconifiable;
import com.lanvofen.util.common.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.Icon;

public final class WebFeed implements Iconifiable, Serializable {

    private static final Pattern urlPattern = Pattern.compile(".+://.+");

    private String url;
    private String urlMd5;
    private String name;
    /**
     * Untyped list holding WebFeedItem objects, cast back one by one in the loops below.
     */
    private List items = new ArrayList();
    private int refreshRate;
    private int history;
    private long lastUpdateTime;

    private boolean refreshInProgress;

    /**
     * True when the feed has never been updated (time 0) or when at least refreshRate minutes have
     * passed. Example: a rate of 15 needs 900000 ms; a rate of 0 makes every call true.
     */
    public final boolean isRefreshTime() {
        return lastUpdateTime == 0
                || (System.currentTimeMillis() - lastUpdateTime) >= refreshRate * 60 * 1000;
    }

    /**
     * Linear scan by id; every stored item must have a non-null id, because getId() is
     * dereferenced.
     */
    public final synchronized boolean hasItem(String id) {
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            WebFeedItem item = (WebFeedItem) iterator.next();
            if (item.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public final synchronized WebFeedItem findItem(String id) {
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            WebFeedItem item = (WebFeedItem) iterator.next();
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Counts items whose read flag is false, scanning the whole list under the feed's lock.
     */
    public final synchronized int countUnread() {
        int r = 0;
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            WebFeedItem wfi = (WebFeedItem) iterator.next();
            if (!wfi.isRead()) {
                r++;
            }
        }
        return r;
    }

    /**
     * Two feeds are equal when their stored addresses are equal, whatever their names or items,
     * which matches hashCode.
     */
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WebFeed webFeed = (WebFeed) o;

        if (url != null ? !url.equals(webFeed.url) : webFeed.url != null) return false;

        return true;
    }

    public final int hashCode() {
        return (url != null ? url.hashCode() : 0);
    }

    public final String toString() {
        return name;
    }

    public final String getUrl() {
        if (urlPattern.matcher(url).matches()) {
            return url;
        }
        return "http://"+ url;
    }

    /**
     * The address as it was set, without the "http://" that getUrl adds; the hash is taken from it.
     */
    final String getStoredUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
        this.urlMd5 = CommonUtils.md5Hex(url);
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getRefreshRate() {
        return refreshRate;
    }

    public final void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    public final int getHistory() {
        return history;
    }

    public final void setHistory(int history) {
        this.history = history;
    }

    public final long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public final void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Returns the list object itself, so any change or iteration made through it happens outside
     * this class's synchronized methods.
     */
    public final synchronized List getItems() {
        return items;
    }

    /**
     * The given list becomes the feed's own list; later changes to it by the caller show up in the
     * feed.
     */
    public final synchronized void setItems(List items) {
        this.items = items;
    }

    public final synchronized void addItem(WebFeedItem item) {
        items.add(item);
    }

    public final synchronized void removeItem(WebFeedItem item) {
        items.remove(item);
    }

    public final String getMd5() {
        return urlMd5;
    }

    public final synchronized boolean isRefreshInProgress() {
        return refreshInProgress;
    }

    public final synchronized void setRefreshInProgress(boolean refreshInProgress) {
        this.refreshInProgress = refreshInProgress;
    }

    /**
     * No icon is provided for feeds, selected or not.
     */
    public final Icon getIcon() {
        return null;
    }

    public final Icon getSelectedIcon() {
        return null;
    }
}
