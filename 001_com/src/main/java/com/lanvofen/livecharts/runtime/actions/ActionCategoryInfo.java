/*
 * Holds one action category id; ActionManager's anonymous subclasses supply its display label
 * through toString.
 */
package com.lanvofen.livecharts.runtime.actions;

public class ActionCategoryInfo {
    private String id;

    public ActionCategoryInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
