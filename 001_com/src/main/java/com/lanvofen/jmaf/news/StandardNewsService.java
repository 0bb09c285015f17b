/*
 * Describes a news service by its trimmed name, its description and its category tree. The
 * constructor flattens the tree once, in preorder with the root first, into the strings of each
 * node's user object. Later edits to the model therefore do not change getCategories or toString.
 * toString joins the strings as "name:cat1|cat2".
 */
package com.lanvofen.jmaf.news;

import com.lanvofen.util.Debug;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class StandardNewsService implements NewsService {
    private String name;
    private String description;
    private DefaultTreeModel categoryModel;
    private String[] categories;

    public StandardNewsService(String name, String description,
                               DefaultTreeModel categoryModel) {
        if (Debug.assertsEnabled) Debug.requireTrue(name != null);
        if (Debug.assertsEnabled) Debug.requireTrue(description != null);
        if (Debug.assertsEnabled) Debug.requireTrue(categoryModel != null);
        this.name = name.trim();
        this.description = description.trim();
        this.categoryModel = categoryModel;

        // Must follow the model assignment, since loadCategories reads it.
        loadCategories();
    }

    private void loadCategories() {
        // The root must be a DefaultMutableTreeNode and no node may hold a null user object.
        // Example: root "All" with children "Stocks" and "Bonds" gives {"All","Stocks","Bonds"},
        // and toString on service "Wire" then returns "Wire:All|Stocks|Bonds".
        Enumeration enumer = ((DefaultMutableTreeNode)categoryModel.getRoot()).preorderEnumeration();
        List categories = new ArrayList();

        while(enumer.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)enumer.nextElement();
            categories.add(node.getUserObject().toString());
        }

        this.categories = (String[])categories.toArray(new String[categories.size()]);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public DefaultTreeModel getCategoryModel() {
        return categoryModel;
    }

    public String[] getCategories() {
        return categories;
    }

    @Override
    public final String toString() {
        String serviceCategories = "";
        if (categories!=null) {
            serviceCategories = ":";
            for(int pos=0; pos<categories.length; pos++) {
                serviceCategories+=categories[pos];
                if (pos<categories.length-1)
                    serviceCategories+="|";
            }
        }
        return name+serviceCategories;
    }
}
