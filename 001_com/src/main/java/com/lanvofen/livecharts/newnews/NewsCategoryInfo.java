/*
 * Describes a category selection in one of three states: an explicit list of categories, a whole
 * group, or neither, which means all categories. The text constructor parses the forms that
 * toString produces, so text written into a field can be read back as the same kind of selection.
 * getNewsCategories gives the list precedence over the group, and the CSV and display forms are
 * derived from its result.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NewsCategoryInfo {
    public NewsCategoryGroup newsCategoryGroup;

    private List newsCategories;

    public NewsCategoryInfo() {
    }

    public NewsCategoryInfo(NewsCategoryGroup newsCategoryGroup) {
        this.newsCategoryGroup = newsCategoryGroup;
    }

    public NewsCategoryInfo(List newsCategories) {
        this.newsCategories = newsCategories;
    }


    public NewsCategoryInfo(String newsCategoriesText) {
        parse(newsCategoriesText);
    }

    /**
     * Empty text leaves both fields null, which isAllCategories reports as all categories.
     */
    private void parse(String newsCategoriesText) {
        if (!CommonUtils.isEmpty(newsCategoriesText)) {
            // is it group?
            if (newsCategoriesText.startsWith("<") && newsCategoriesText.endsWith(">")) {
                newsCategoriesText = newsCategoriesText.substring(1, newsCategoriesText.length() - 1);

                newsCategoryGroup = NewsUtils.getGroupById(newsCategoriesText);
                if (newsCategoryGroup == null) {
                    newsCategoryGroup = NewsUtils.getGroupByTitle(newsCategoriesText);
                }
            } else {
                // all the categories in the list belongs to which group?
                if (newsCategoryGroup == null) {
                    // A plain list is first matched against a whole group by its ids, and a list
                    // is built only when no group matches.
                    newsCategoryGroup = NewsUtils.getGroupByCategoryIds(newsCategoriesText.split(","));
                }

                if (newsCategoryGroup == null) {
                    List categoriesList = new ArrayList();
                    String categoryIds[] = newsCategoriesText.split(",");

                    for (int i = 0, maxSize = categoryIds.length; i < maxSize; i++) {
                        String categoryId = categoryIds[i];
                        // A display suffix is dropped, so "ABC [title]" yields "ABC".
                        if (categoryId.indexOf('[') != -1) {
                            categoryId = categoryId.substring(0, categoryId.indexOf('[')).trim();
                        }

                        NewsCategory newsCategory = NewsUtils.getCategoryById(categoryId);
                        // Unknown ids are kept as custom categories instead of being dropped.
                        newsCategory=(newsCategory!=null ? newsCategory : new NewsCategory(categoryId,true));
                        categoriesList.add(newsCategory);
                    }
                    if (!categoriesList.isEmpty()) {
                        newsCategories = categoriesList;
                    }
                }
            }
        }
    }

    public final List getNewsCategories() {
        if (this.newsCategories != null) {
            return newsCategories;
        } else if (newsCategoryGroup != null) {
            return newsCategoryGroup.getNewsCategories();
        }

        return null;
    }

    public final String getNewsCategoriesAsCsv() {
        String newsCategoriesText = null;
        List newsCategories = getNewsCategories();
        if (newsCategories != null && !newsCategories.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();

            for (Iterator iterator = newsCategories.iterator(); iterator.hasNext();) {
                NewsCategory newsCategory = (NewsCategory) iterator.next();
                // A comma goes before each id and the first comma is cut off afterwards: ids abc
                // and def give ",abc,def" and then "abc,def". The ids come out lowercase from
                // getId.
                stringBuilder.append(",").append(newsCategory.getId());
            }

            String categoriesPesudoCsv = stringBuilder.toString();
            if (!CommonUtils.isEmpty(categoriesPesudoCsv)) {
                newsCategoriesText = stringBuilder.substring(1);
            }
        }
        return newsCategoriesText;
    }

    public final boolean isAllCategories() {
        return this.getNewsCategories() == null;
    }

    @Override
    public final String toString() {
        // For example, no list gives "<", the localized all-categories text and ">"; a group gives
        // "<title>"; one category gives "ABC [title]"; several give "ABC,DEF".
        String toString = null;

        List newsCategories = getNewsCategories();
        if (newsCategories == null) {
            toString = "<" + LanguageManager.getInstance().getText("comp.news.allcat") + ">";
        } else if (newsCategoryGroup != null) {
            toString = "<" + newsCategoryGroup.getTitle() + ">";
        } else if (newsCategories.size() == 1) {
            NewsCategory newsCategory = (NewsCategory) newsCategories.get(0);
            toString = newsCategory.getId().toUpperCase() + " [" + newsCategory.getTitle() + "]";
        } else {
            toString = getNewsCategoriesAsCsv();
            if (toString != null) {
                toString = toString.toUpperCase();
            }
        }

        return toString;
    }

    public final NewsCategoryGroup getNewsCategoryGroup() {
        return this.newsCategoryGroup;
    }

}
