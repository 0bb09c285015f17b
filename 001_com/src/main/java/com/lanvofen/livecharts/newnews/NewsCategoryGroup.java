/*
 * A named group of news categories with an id, a title and a list of service names that starts out
 * empty.
 */
package com.lanvofen.livecharts.newnews;

import java.util.ArrayList;
import java.util.List;

public final class NewsCategoryGroup {
    private String id;
    private String title;
    private String[] services=new String[0];
    /**
     * This list is package-visible and returned as is by getNewsCategories, so callers fill the
     * group by adding to it.
     */
    List newsCategories = new ArrayList();

    public NewsCategoryGroup(String id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public final String toString() {
        return title;
    }


    public final String getId() {
        return id;
    }

    public final String getTitle() {
        return title;
    }

    public final String[] getServices() {
        return services;
    }

    public final void setServices(String[] services) {
        this.services = services;
    }

    public final List getNewsCategories() {
        return newsCategories;
    }
}
