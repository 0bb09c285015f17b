package com.lanvofen.jmaf.charts.study.common;

import com.lanvofen.util.Pair;

/**
 * Contains information about Study property
 */
public final class CommonStudyPropertyInfo {
    private String name;
    private Class clazz;
    private String desc;
    /**
     * rangeFrom and rangeTo stay NaN unless the range constructor is used, so NaN means no range
     * was given.
     */
    private double rangeFrom = Double.NaN;
    private double rangeTo = Double.NaN;
    private ValueDescPair[] customValues = null;
    private Object defaultValue = null;

    /**
     * This is public and may be null; the four-argument constructor always leaves it null.
     */
    public ValueValidator validator = null;

    public CommonStudyPropertyInfo(String name, Class clazz, String desc, Object defaultValue) {
        this(name, clazz, desc, defaultValue, null);
    }

    public CommonStudyPropertyInfo(String name, Class clazz, String desc, Object defaultValue, ValueValidator validator) {
        super();

        this.name = name;
        this.clazz = clazz;
        this.desc = desc;
        this.defaultValue = defaultValue;
        this.validator = validator;
    }

    /**
     * This delegates first, so the validator is always null here.
     */
    public CommonStudyPropertyInfo(String name, Class clazz, String desc, double rangeFrom, double rangeTo, Object defaultValue) {
        this(name, clazz, desc, defaultValue);

        this.rangeFrom = rangeFrom;
        this.rangeTo = rangeTo;
    }

    /**
     * Constructor for property info with a set of allowed values and their descriptions.
     * @param name - Name of property
     * @param clazz - class of property
     * @param desc - human readable description
     * @param customValues - allowed values with descriptions; ignored if any value or description
     *                       is null or a value is not of the property class
     * @param defaultValue - default value of property
     */
    public CommonStudyPropertyInfo(String name, Class clazz, String desc, ValueDescPair[] customValues, Object defaultValue) {
        this(name, clazz, desc, defaultValue);

        // The pairs are all-or-nothing: one bad entry leaves customValues null instead of keeping
        // part of the list.
        boolean saveValues = true;

        if (customValues != null) {
            for (ValueDescPair p : customValues) {
                final Object k = p.getA();
                final Object v = p.getB();

                // A value of a subclass of clazz is accepted, for example an Integer for a Number
                // property.
                if ((k == null) || (v == null) || (!clazz.isAssignableFrom(k.getClass()))) {
                    saveValues = false;
                    break;
                }
            }

            if (saveValues) {
                this.customValues = customValues;
            }
        }
    }

    public final String getName() { return name; }

    public final Class getClazz() { return clazz; }

    public final String getDesc() { return desc; }

    /**
     * @return default value of property
     */
    public final Object getDefaultValue() { return defaultValue; }

    public final double getRangeFrom() { return rangeFrom; }
    public final double getRangeTo() { return rangeTo; }

    /**
     * This returns the stored array itself, so changes made by the caller also change what
     * lookupDesc finds.
     */
    public final Pair[] getCustomValues() { return customValues; }

    /**
     * @param value for description search
     * @return description corresponding to given value
     */
    public final String lookupDesc(Object value) {
        // It returns null for a null value, when no custom values were saved, or when nothing
        // matches. With duplicate values the first pair wins.
        if (value != null && customValues != null) {
            for (ValueDescPair p : customValues) {
                if (value.equals(p.getA())) {
                    return (String)p.getB();
                }
            }
        }
        return null;
    }

    @Override
    public final String toString() { return getName(); }

    /**
     * Holds pair of values and description
     */
    public static final class ValueDescPair extends Pair {
        public ValueDescPair(Object value, String desc) {
            super(value, desc);
        }

        @Override
        public final String toString() { return (String)getB(); }
    }

    public interface ValueValidator {
        public boolean validate(Object newValue);
    }
}
