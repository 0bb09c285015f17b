/*
 * Describes one record field: its names, description, ordinal position and value type.
 */
package com.lanvofen.jmaf.tuple;

public interface ActiveField {

    String getName();
    String getAbbreviatedName();
    String getDisplayName();
    String getDescription();
    int getOrdinal();
    Class getType();

}
