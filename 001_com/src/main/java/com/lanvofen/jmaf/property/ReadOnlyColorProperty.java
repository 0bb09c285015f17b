/*
 * Marker for properties that hold a color; it adds no accessors beyond Property.
 */
package com.lanvofen.jmaf.property;

public interface ReadOnlyColorProperty extends Property
{
}
