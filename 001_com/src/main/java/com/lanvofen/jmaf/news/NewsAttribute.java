package com.lanvofen.jmaf.news;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;

/**
 * Describes an attribute with which a story collection can be qualified.
 */
public class NewsAttribute {
	/** Name of the attribute */
	String name;

	/**
	 * Type of values. The following are supported: Boolean, Integer, Long, Double, String, DateTime and SearchString.
	 */
	Class type;

	/** Short name of the attribute */
	String shortName;

	/**
	 * Whether the attribute's value is unique.
	 */
	boolean valueUnique = false;

	public String getName() {
		return name;
	}

	public Class getType() {
		return type;
	}

	public String getShortName() {
		return shortName;
	}

	public boolean isValueUnique() {
		return valueUnique;
	}

	/**
	 * Converts a value of this attribute's type to a string.
	 */
	public String format(Object value) {
		if (Debug.assertsEnabled) {
			Debug.requireTrue(value != null);
			Debug.requireTrue(value.getClass() == type);
		}

		if (type == Boolean.class)
			return ((Boolean)value).toString();
		else if (type == Integer.class)
			return ((Integer)value).toString();
		else if (type == Long.class)
			return ((Long)value).toString();
		else if (type == Double.class)
			return ((Double)value).toString();
		else if (type == String.class)
			return (String)value;
		else if (type == DateTime.class)
			return ((DateTime)value).toString();
		else if (type == SearchString.class)
			return ((SearchString)value).toString();
		else
			throw new NewsException("Cannot convert to string: unknown type for attribute " + name);
	}

	/**
	 * Creates a new NewsAttribute.
	 * 
	 * @param name
	 *            name
	 * @param type
	 *            value type
	 * @param shortName
	 *            short name
	 */
	public NewsAttribute(String name, Class type, String shortName) {
		this.name = name;
		this.type = type;
		this.shortName = shortName;
	}

	/**
	 * Creates a new NewsAttribute.
	 * 
	 * @param name
	 *            name
	 * @param type
	 *            value type
	 * @param shortName
	 *            short name
	 * @param valueUnique
	 *            whether the value is unique
	 */
	public NewsAttribute(String name, Class type, String shortName, boolean valueUnique) {
		// valueUnique is false unless this constructor sets it.
		this(name, type, shortName);
		this.valueUnique = valueUnique;
	}
}
