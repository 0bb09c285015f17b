/*
 * A fixed top-stories filter with no input component. Binding a model applies it at once, setting
 * the category attribute to "RN" and the story count to the NewsTableModel default. It reports no
 * keys or values. Its session record holds only the type, so loading a session restores nothing.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;

public final class TopStoriesFilterInfo extends NewsFilterInfo {

    protected TopStoriesFilterInfo() {
        /*nothing*/
    }

    @Override
    public final String getName() {
        return languageManager.getText("comp.news.topstories");
    }

    @Override
    public final String getType() {
        return "TOPSTORIES";
    }

    @Override
    public final Component getComponent() {
        // Null, because this filter has nothing for the user to edit.
        return null;
    }

    @Override
    public final void bindModel(NewsTableModel model) {
        // set filter and get news
        applyFilter(model);
    }

    @Override
    protected final void setupFilter(NewsTableModel model) {
        model.setFilterAttribute(StandardNewsAttributes.categoryAttribute, "RN");
        model.setFilterAttribute(StandardNewsAttributes.numberOfStoriesAttribute, Long.valueOf(NewsTableModel.defaultNewsCount));
    }

    @Override
    public final String[] getFilterKeys() {
        // Returns empty arrays because this filter has no user-set values.
        return new String[0];
    }

    @Override
    public final String[] getFilterValues() {
        return new String[0];
    }

    @Override
    public final LCSessionProperties toSessionProperties() {
        LCSessionProperties sessionProperties = new LCSessionProperties();
        sessionProperties.setProperty("type", getType());
        return sessionProperties;
    }

    /**
     * Nothing to restore, since the type alone identifies this filter.
     */
    @Override
    public final void loadSessionProperties(LCSessionProperties sessionProperties) {

    }
}
