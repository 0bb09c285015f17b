/*
 * Ticker filter for a saved, named filter. It copies the criteria of the given NewsFilterInfo and
 * keeps its name, and the type is "NAMED:" followed by that name.
 */
package com.lanvofen.livecharts.ticker.news;

import com.lanvofen.livecharts.newnews.NewsFilterInfo;

public final class NamedNewsTickerFilter extends CustomNewsTickerFilter {
    private String filterName;

    public NamedNewsTickerFilter(NewsTickerPanel panel, NewsFilterInfo filterInfo) {
        super(panel);

        copyFrom(filterInfo);

        filterName = filterInfo.getName();
    }

    @Override
    public final String getName() {
        return filterName;
    }

    @Override
    public final String getType() {
        return "NAMED:" + getName();
    }

    @Override
    public final void execute() {
        NewsTickerFilter activeTickerFilter = panel.getActiveTickerFilter();
        // News restarts unless the active filter is already a named filter with the same name, so
        // choosing the current one again does nothing.
        boolean execute = !((activeTickerFilter instanceof NamedNewsTickerFilter) &&
                activeTickerFilter.getName().equals(filterName));

        if (execute) {
            panel.setActiveTickerFilter(this);
            panel.startNews();
        }
    }
}
