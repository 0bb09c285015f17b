/*
 * Ticker filter built from criteria the user chooses. execute opens a dialog to edit the inherited
 * service, category, keyword, symbol and fsn fields, and this becomes the panel's active filter,
 * restarting news, only when the dialog reports it was applied. applyFilter then sends each
 * non-empty field to the panel as a filter attribute. toSessionProperties saves the same non-empty
 * fields plus the type.
 */
package com.lanvofen.livecharts.ticker.news;

import com.lanvofen.jmaf.news.SearchString;
import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.livecharts.newnews.CustomNewsFilterDialog;
import com.lanvofen.livecharts.newnews.CustomNewsFilterInfo;
import com.lanvofen.livecharts.newnews.NewsTableModel;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

public class CustomNewsTickerFilter extends CustomNewsFilterInfo implements NewsTickerFilter {
    NewsTickerPanel panel;

    public CustomNewsTickerFilter(NewsTickerPanel panel) {
        this.panel = panel;
    }

    /**
     * The story count is always set. Each other criterion is added only when it is non-empty, so a
     * blank field leaves that attribute unset on the panel.
     */
    public final void applyFilter() {
        panel.setFilterAttribute(StandardNewsAttributes.numberOfStoriesAttribute, Long.valueOf(NewsTableModel.defaultNewsCount));

        if (!CommonUtils.isEmpty((Object) service)) {
            panel.setFilterAttribute(StandardNewsAttributes.serviceAttribute, service);
        }

        if (!CommonUtils.isEmpty((Object) categories)) {
            panel.setFilterAttribute(StandardNewsAttributes.categoryAttribute, categories);
        }

        if (!CommonUtils.isEmpty((Object) keyword)) {
            panel.setFilterAttribute(StandardNewsAttributes.searchStringAttribute, new SearchString(keyword.trim()));
        }

        if (!CommonUtils.isEmpty((Object) symbols)) {
            // Splits the comma-separated symbol text, so "IBM,MSFT" gives two symbols. The length
            // check skips text that yields no tokens.
            String[] symbolList = CommonUtils.tokenize(symbols, ",", true);

            if (symbolList.length > 0) {
                panel.setFilterAttributes(StandardNewsAttributes.symbolAttribute, symbolList);
            }
        }

        if (!CommonUtils.isEmpty((Object) fsn)) {
            panel.setFilterAttribute(StandardNewsAttributes.fsnAttribute, fsn.trim());
        }
    }

    public void execute() {
        CustomNewsFilterDialog customNewsFilterDialog = new CustomNewsFilterDialog(this, false, false);
        // The value showDialog returns decides whether the edited filter is activated, so a dialog
        // closed without applying leaves the current feed running.
        boolean applied = customNewsFilterDialog.showDialog(null);

        if (applied) {
            panel.setActiveTickerFilter(this);
            panel.startNews();
        }
    }

    @Override
    public final LCSessionProperties toSessionProperties() {
        LCSessionProperties sessionProperties = new LCSessionProperties();

        if (!CommonUtils.isEmpty((Object) service)) {
            sessionProperties.setProperty("service", service);
        }

        if (!CommonUtils.isEmpty((Object) categories)) {
            sessionProperties.setProperty("category", categories);
        }

        if (!CommonUtils.isEmpty((Object) keyword)) {
            sessionProperties.setProperty("keyword", keyword);
        }

        if (!CommonUtils.isEmpty((Object) symbols)) {
            sessionProperties.setProperty("symbols", symbols);
        }

        if (!CommonUtils.isEmpty((Object) fsn)) {
            sessionProperties.setProperty("fsn", fsn);
        }

        // The type is always written, even when every criterion is empty.
        sessionProperties.setProperty("type", getType());

        return sessionProperties;
    }
}
