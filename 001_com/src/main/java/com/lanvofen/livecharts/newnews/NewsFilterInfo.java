package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;

/**
 This is a generic class used for filtering news.  It is the base class of
 the news filters.  NewsFilter instances hold the actual criteria
 that being used to filter news.  Also here are methods to store/retrieve
 the filter settings from a LCSessionProperties instance.
 */
public abstract class NewsFilterInfo {
    protected static final LanguageManager languageManager = LanguageManager.getInstance();

    protected String service = null;

    protected String categories = null;

    protected String keyword = null;

    protected String symbols = null;

    protected String fsn = null;

    /**
     * Starts at the model's default count until a session value or copyFrom replaces it.
     */
    protected long headlineCount = NewsTableModel.defaultNewsCount;

    protected boolean useTimeRange = false;

    protected DateTime fromTime = null;

    protected DateTime toTime = null;
    //------------------------------------------------------------------------

    /**
     Get the name which identifies this filter.
     */
    public abstract String getName();

    /**
     Get the type of this news filter.
     */
    public abstract String getType();

    /**
     Return the Component containing the controls for this filter.
     */
    public abstract Component getComponent();

    /**
     Binds this filter to the specified NewsTableModel.
     */
    public abstract void bindModel(NewsTableModel model);

    /**
     This is where the filter is actually applied by setting the filter settings
     on the specified NewsTableModel.
     */
    protected abstract void setupFilter(NewsTableModel model);

    /**
     This returns the keys of the filter settings which are stored in sessions.
     */
    public abstract String[] getFilterKeys();

    /**
     This returns the values (as Strings) of the filter settings which are stored in sessions.
     */
    public abstract String[] getFilterValues();

    /**
     This resets the model's filter, calls setupFilter passing it the
     specified model and then reloads the model.
     */
    protected final void applyFilter(NewsTableModel model) {
        // The reset must come first so setupFilter starts from blank criteria, and the reload must
        // come last so the model uses them.
        model.resetFilter();
        setupFilter(model);
        model.reload();
    }
    //------------------------------------------------------------------------

    /**
     Returns the name of this filter.
     */
    @Override
    public final String toString() {
        // Anything that shows this filter as a string shows its name.
        return getName();
    }
    //------------------------------------------------------------------------

    public String getService() {
        return service;
    }

    public String getCategories() {
        return categories;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getSymbols() {
        return symbols;
    }

    public String getFsn() {
        return fsn;
    }

    public long getHeadlineCount() {
        return headlineCount;
    }

    public boolean isUseTimeRange() {
        return useTimeRange;
    }

    public DateTime getFromTime() {
        return fromTime;
    }

    public DateTime getToTime() {
        return toTime;
    }
    //------------------------------------------------------------------------

    /**
     This converts the settings of this filter into LCSessionProperties.
     */
    public LCSessionProperties toSessionProperties() {
        LCSessionProperties properties = new LCSessionProperties();

        // Empty string settings are left out entirely. On load, the matching fields then keep
        // whatever value they already hold.
        if (!CommonUtils.isEmpty((Object) service)) {
            properties.setProperty("service", service);
        }

        if (!CommonUtils.isEmpty((Object) categories)) {
            // The key is "category", although the field is named categories.
            properties.setProperty("category", categories);
        }

        if (!CommonUtils.isEmpty((Object) keyword)) {
            properties.setProperty("keyword", keyword);
        }

        if (!CommonUtils.isEmpty((Object) symbols)) {
            properties.setProperty("symbols", symbols);
        }

        if (!CommonUtils.isEmpty((Object) fsn)) {
            properties.setProperty("fsn", fsn);
        }

        // Headline count and time-range flag are always written, even when they still hold their
        // defaults.
        properties.setLong("headlinecount", headlineCount);
        properties.setBoolean("usetimerange", useTimeRange);

        if (fromTime != null) {
            properties.setDateTime("fromtime", fromTime);
        }

        if (toTime != null) {
            properties.setDateTime("totime", toTime);
        }

        // The type is written here but not read back by loadSessionProperties.
        properties.setProperty("type", getType());

        return properties;
    }
    //------------------------------------------------------------------------

    /**
     This loads the settings of this news filter from the specified
     LCSessionProperties instance.
     */
    public void loadSessionProperties(LCSessionProperties properties) {
        // Each key is applied only if present, so loading onto an existing filter keeps any fields
        // the properties lack.
        if (properties.containsKey("service")) {
            service = properties.getProperty("service", service);
        }

        if (properties.containsKey("category")) {
            categories = properties.getProperty("category", categories);

            // Convert the category to its code when one is found.
            if (!CommonUtils.isEmpty((Object) categories)) {
                String tempString;

                // If no code is found for the stored value, it is kept exactly as read.
                if (!CommonUtils.isEmpty((Object) (tempString = NewsUtils.getCategoryCode(categories)))) {
                    categories = tempString;
                }
            }
        }

        if (properties.containsKey("keyword")) {
            keyword = properties.getProperty("keyword", keyword);
        }

        if (properties.containsKey("symbols")) {
            symbols = properties.getProperty("symbols", symbols);
        }

        if (properties.containsKey("fsn")) {
            fsn = properties.getProperty("fsn", fsn);
        }

        if (properties.containsKey("headlinecount")) {
            headlineCount = properties.getLong("headlinecount", headlineCount);
        }

        if (properties.containsKey("usetimerange")) {
            useTimeRange = properties.getBoolean("usetimerange", useTimeRange);
        }

        if (properties.containsKey("fromtime")) {
            fromTime = properties.getDateTime("fromtime", fromTime);
        }

        if (properties.containsKey("totime")) {
            toTime = properties.getDateTime("totime", toTime);
        }
    }
    //------------------------------------------------------------------------

    /**
     This copies the filters from the specified instance to this one.
     */
    public final void copyFrom(NewsFilterInfo info) {
        // Copies references, so both filters share the same DateTime objects afterwards.
        service = info.service;
        categories = info.categories;
        keyword = info.keyword;
        symbols = info.symbols;
        fsn = info.fsn;
        headlineCount = info.headlineCount;
        useTimeRange = info.useTimeRange;
        fromTime = info.fromTime;
        toTime = info.toTime;
    }
    //------------------------------------------------------------------------

    /**
     Called when the filter gets activated.
     */
    public void onActivate() {
    }
    //------------------------------------------------------------------------

    /**
     Called when the filter gets deactivated.
     */
    public void onDeactivate() {
    }
    //------------------------------------------------------------------------

    /**
     Called when the filter is being disposed.
     */
    public void onDispose() {
    }
    //------------------------------------------------------------------------

    /**
     This is called to determine if the current setting of this filter
     are the same as the ones for the specified filter.
     */
    public boolean isSameAs(NewsFilterInfo info) {
        // The base class matches only the same instance, so any two distinct filters compare as
        // different.
        if (this == info) {
            return true;
        }

        return false;
    }
}
