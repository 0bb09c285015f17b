/*
 * Lets a chart save any of its objects as one string and restore its style. An implementor
 * supplies the name, parameters and properties; the defaults build the saved
 * name(parameters,properties) form, use the name as the description, and hand the object to
 * ChartObjectDefaultProperties for its stored default style.
 */
package com.lanvofen.jmaf.charts;

/**
 * A chart object (annotation, study, price level) whose settings are saved and restored as
 * strings: the parameters give its place and inputs, the properties its style.
 */
public interface ChartObjectPropertiesInterface
{
    /**
     * The name the object is saved and looked up under, such as "Line" or "PriceLevel".
     */
    public String getName();

    /**
     * The name shown to the user; the saved name by default.
     */
    public default String getDescription()
    {
        return getName();
    }

    public String getParameters();

    public String getProperties();

    /**
     * Applies a style string as getProperties writes it; values missing from it stay unchanged.
     */
    public void setProperties(String properties);

    /**
     * Called before the defaults are applied. The objects keep their style in their visual
     * objects, which the next setProperties overwrites, so there is nothing to clear by default.
     */
    public default void clearProperties()
    {
    }

    /**
     * Applies the default style saved for objects of this name.
     */
    public default void loadDefaults()
    {
        // Passes the object itself to the single shared ChartObjectDefaultProperties, which works
        // on it through this interface.
        ChartObjectDefaultProperties.getInstance().applyDefaults(this);
    }

    /**
     * name(parameters,properties), the form a chart saves the object in.
     */
    public default String getFullString()
    {
        // Name "Line", parameters "a,b" and properties "red" give "Line(a,b,red)". Parameters and
        // properties are joined by a bare comma, so a reader must know how many parameter values
        // come first to split them apart, as splitValues does with a count.
        return getName() + '(' + getParameters() + ',' + getProperties() + ')';
    }

    /**
     * Same as getFullString.
     */
    public default String toFullString()
    {
        return getFullString();
    }
}
