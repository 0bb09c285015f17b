/*
 * Ticker filter for all news: it limits requests only by the default story count. When executed it
 * becomes the panel's active filter and restarts the news feed.
 */
package com.lanvofen.livecharts.ticker.news;

import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.livecharts.newnews.AllNewsFilterInfo;
import com.lanvofen.livecharts.newnews.NewsTableModel;

public final class AllNewsTickerFilter extends AllNewsFilterInfo implements NewsTickerFilter {
    private NewsTickerPanel panel;

    public AllNewsTickerFilter(NewsTickerPanel panel) {
        this.panel = panel;
    }

    public final void applyFilter() {
        panel.setFilterAttribute(StandardNewsAttributes.numberOfStoriesAttribute, Long.valueOf(NewsTableModel.defaultNewsCount));
    }

    public final void execute() {
        // If this filter is already active, nothing happens, so choosing All News again does not
        // restart the feed.
        if (panel.getActiveTickerFilter() != this) {
            panel.setActiveTickerFilter(this);
            panel.startNews();
        }
    }
}
