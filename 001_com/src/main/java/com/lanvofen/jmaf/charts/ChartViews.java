/*
 * Keeps one process-wide list of named chart views and turns it into flat session properties and
 * back. Each view is added with a copy of the given properties and is looked up either by name or
 * by equal properties. The first match in insertion order wins, because neither names nor contents
 * are checked for duplicates. toProperties and loadProperties work as a pair: loadProperties reads
 * exactly the keys that toProperties writes.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The chart views the user saved: named copies of a chart's layout properties (studies, plot
 * styles, colours), kept with the session under "global.cviews.". applyWithColors tells whether
 * restoring a view also restores its colours.
 */
public final class ChartViews {
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final ChartViews instance = new ChartViews();

    /**
     * Holds only View objects, and the casts in the loops rely on that, so anything else added
     * through getViews fails there with a ClassCastException.
     */
    private final List views = new ArrayList();
    /**
     * True until loadProperties reads a saved value; a missing key also gives true.
     */
    private boolean applyWithColors = true;

    private ChartViews() {
    }

    public static ChartViews getInstance() {
        return instance;
    }

    /**
     * The views in the order they were added; the live list.
     */
    public final List getViews() {
        return views;
    }

    /**
     * The view of that name, or null.
     */
    public final View getView(String name) {
        for (Iterator it = views.iterator(); it.hasNext();) {
            View view = (View) it.next();
            // Matching is exact and case sensitive; when names repeat, the earliest view with the
            // name is returned.
            if (view.getName().equals(name)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Same as getView.
     */
    public final View getViewByName(String name) {
        return getView(name);
    }

    /**
     * The first view holding exactly these properties, or null (also for null properties).
     */
    public final View findView(LCSessionProperties properties) {
        if (properties == null) {
            return null;
        }
        for (Iterator it = views.iterator(); it.hasNext();) {
            View view = (View) it.next();
            // Equality is decided by LCSessionProperties.equals against the view's stored copy,
            // not by identity.
            if (view.getProperties().equals(properties)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Adds a view holding a copy of the properties.
     */
    public final View addView(String name, LCSessionProperties properties) {
        // There is no check for an existing name, so two views may share one, and getView then
        // finds the earlier one.
        View view = new View(name, properties);
        views.add(view);
        return view;
    }

    public final void removeView(View view) {
        // View does not override equals, so only this exact instance is removed.
        views.remove(view);
    }

    public final boolean isApplyWithColors() {
        return applyWithColors;
    }

    public final void setApplyWithColors(boolean applyWithColors) {
        this.applyWithColors = applyWithColors;
    }

    /**
     * "applycolors", "count", then "view-N.name" and each property of view N under "view-N.".
     */
    public final LCSessionProperties toProperties() {
        LCSessionProperties result = new LCSessionProperties();
        result.setBoolean("applycolors", applyWithColors);
        // With two views named A and B, the result holds applycolors, count=2, view-0.name=A and
        // view-1.name=B, plus each view's keys prefixed with view-0.props. or view-1.props.
        result.setInt("count", views.size());
        for (int i = 0; i < views.size(); i++) {
            View view = (View) views.get(i);
            result.setProperty("view-" + i + ".name", view.getName());
            result.addAllWithPrefix(view.getProperties(), "view-" + i + ".props.");
        }
        return result;
    }

    /**
     * Replaces the views with those saved by toProperties.
     */
    public final void loadProperties(LCSessionProperties properties) {
        // The list is cleared first, so views present before the call are dropped even when the
        // saved data holds none.
        views.clear();
        applyWithColors = properties.getBoolean("applycolors", true);
        // A missing count gives zero views.
        int count = properties.getInt("count", 0);
        for (int i = 0; i < count; i++) {
            String name = properties.getProperty("view-" + i + ".name");
            // An index without a name is skipped, so the remaining views keep their order but the
            // list can end up shorter than count.
            if (name != null) {
                views.add(new View(name, properties.getSubProperties("view-" + i + ".props.")));
            }
        }
    }

    /**
     * One saved view.
     */
    public static final class View {
        private String name;
        private LCSessionProperties properties;

        View(String name, LCSessionProperties properties) {
            this.name = name;
            // Copied so that later changes to the caller's properties do not alter the saved view.
            this.properties = properties.copy();
        }

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final LCSessionProperties getProperties() {
            // Returns the stored copy itself, so changes to it change the view.
            return properties;
        }

        /**
         * Overwrites the view with a copy of the properties.
         */
        public final void setProperties(LCSessionProperties properties) {
            this.properties = properties.copy();
        }

        /**
         * The descriptions of the studies the view holds ("study-N.descr"), joined by ", ".
         */
        public final String getDecription() {
            StringBuilder result = new StringBuilder();
            // The view's own count key gives the number of studies, and entries with a null or
            // empty description are left out; with count 3 and descriptions A, empty and C, the
            // result is "A, C".
            int count = properties.getInt("count", 0);
            for (int i = 0; i < count; i++) {
                String descr = properties.getProperty("study-" + i + ".descr");
                if (descr != null && descr.length() > 0) {
                    if (result.length() > 0) {
                        result.append(", ");
                    }
                    result.append(descr);
                }
            }
            return result.toString();
        }

        @Override
        public final String toString() {
            return name;
        }
    }
}
