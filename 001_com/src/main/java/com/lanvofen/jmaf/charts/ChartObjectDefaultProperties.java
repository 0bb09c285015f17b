package com.lanvofen.jmaf.charts;

import com.lanvofen.util.common.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Default properties. Stores default properties.
 */
public final class ChartObjectDefaultProperties {

    /** singleton instance */
    private static final ChartObjectDefaultProperties instance = new ChartObjectDefaultProperties();

    /** map of default properties */
    private Map defaults = new HashMap();

    /** map of themes */
    private Map themes = new HashMap();


    /**
     * Private constructor.
     */
    private ChartObjectDefaultProperties() {
    }

    /**
     * @return the singleton instance.
     */
    public static ChartObjectDefaultProperties getInstance() {
        return instance;
    }

    /**
     * Adds default property. Rid of this entry if text is empty
     * @param type type of chart object
     * @param properties default properties of chart object type
     */
    public final void setDefault(String type, String properties) {
        // An empty type is ignored. Keys are lower-cased, so all lookups are case-insensitive.
        if(CommonUtils.isEmpty((Object) type))
            return;

        type = type.toLowerCase();

        // Empty properties remove the entry instead of storing an empty default.
        if(CommonUtils.isEmpty((Object) properties))
            defaults.remove(type);
        else
            defaults.put(type, properties);
    }

    /**
     * Ensures that there is no default for the given type.
     * @param type the type of chart object.
     */
    public final void removeDefault(String type) {
        if(CommonUtils.isEmpty((Object) type))
            return;

        type = type.toLowerCase();

        defaults.remove(type);
    }

    /**
     * @param type type of chart object
     * @return the default
     */
    public final String getDefault(String type) {
        if(CommonUtils.isEmpty((Object) type))
            return null;

        type = type.toLowerCase();

        if(defaults.containsKey(type))
            return (String)defaults.get(type);
        else
            return null;
    }

    /**
     * Stores the themes properties. Replaces current one.
     */
    public final void setThemes(Properties themes) {
        // Replaces the whole map. Keys are lower-cased, and every value must be a String; keys
        // that differ only in case collapse to one, with iteration order deciding which wins.
        this.themes.clear();
        final Iterator iter = themes.keySet().iterator();
        while(iter.hasNext()) {
            final String name = (String)iter.next();
            final String props = (String)themes.get(name);
            this.themes.put(name.toLowerCase(), props);
        }
    }


    /**
     * Gets Chart Theme with the specified name
     * @param name the theme name
     * @return the theme, or null if there is none
     */
    public final String getTheme(String name) {
        if(CommonUtils.isEmpty((Object) name))
            return null;

        name = name.toLowerCase();

        if(themes.containsKey(name))
            return (String)themes.get(name);
        else
            return null;
    }

    /**
     * Sets the defaults. Used to support backwardly compatible formats.
     * @param defaults the defaults to store
     */
    public final void setDefaults(Properties defaults) {
        // Replaces all defaults. Keys are lower-cased here, unlike the empty check in setDefault.
        this.defaults.clear();

        Iterator iter = defaults.keySet().iterator();
        while(iter.hasNext()) {
            String key = (String)iter.next();
            String props = (String)defaults.get(key);
            this.defaults.put(key.toLowerCase(), props);
        }
    }

    /**
     * Converts to properties. Used to support backwardly compatible formats.
     * @return the defaults as properties
     */
    public final Properties toProperties() {
        // Keys come out lower-cased, so the original case given to setDefaults is not kept.
        Properties p = new Properties();
        Iterator iter = defaults.keySet().iterator();
        while(iter.hasNext()) {
            String key = (String)iter.next();
            Object value = defaults.get(key);
            p.put(key, value);
        }
        return p;
    }

    /**
     * Applies the defaults on the specified object.
     */
    public final void applyDefaults(ChartObjectPropertiesInterface cop) {
        // A null object is ignored.
        if(cop == null) return;

        // First clear all properties
        cop.clearProperties();

        // Get props
        String props = getDefault(cop.getName());

        // Apply, making sure props not null
        if(!CommonUtils.isEmpty((Object) props)) {
            // Properties are cleared first, so an object whose name has no default ends up with no
            // properties.
            cop.setProperties(props);
        }
    }
}
