/*
 * A news category identified by an id, with a display title and the group it belongs to; a custom
 * category gets a generated title and a virtual group.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.util.i18n.LanguageManager;

public final class NewsCategory {
    private String id;
    private String title;
    private NewsCategoryGroup newsCategoryGroup;
    private boolean customCategory;

    public NewsCategory(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * With customCategory false, title and group stay null, so toString returns null until
     * setTitle is called.
     */
    public NewsCategory(String id,boolean customCategory) {
        this.id = id;
        this.customCategory=customCategory;
        if(customCategory) {
          this.title=LanguageManager.getInstance().format("comp.newsnews.cuscattmpl",new Object[] {id});
          this.newsCategoryGroup=new NewsCategoryGroup("virtual_category_id","Virtual Category Group");
        }
    }

    @Override
    public final String toString() {
         return this.title;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final NewsCategory newsCategory = (NewsCategory) o;

        // Equality and hashCode use the id as stored, case included, while getId lowercases it; so
        // "ABC" and "abc" are unequal yet report the same id.
        if (id != null ? !id.equals(newsCategory.id) : newsCategory.id != null) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        return (id!=null ? id.hashCode() : 0);
    }

    public final String getId() {
        // The id is lowercased on every call, and a null id stays null.
        if(id!=null)
          return id.toLowerCase();

        return null;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final NewsCategoryGroup getNewsCategoryGroup() {
        return newsCategoryGroup;
    }

    public final void setNewsCategoryGroup(NewsCategoryGroup newsCategoryGroup) {
        this.newsCategoryGroup = newsCategoryGroup;
    }

    public final boolean isCustomCategory() {
        return customCategory;
    }

    public final void setCustomCategory(boolean customCategory) {
        this.customCategory = customCategory;
    }


}
