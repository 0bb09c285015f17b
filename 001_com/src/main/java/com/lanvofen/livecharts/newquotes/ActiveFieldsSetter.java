/*
 * Lets a component receive the array of active fields it should use.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.ActiveField;

public interface ActiveFieldsSetter {
    void setActiveFields(ActiveField[] inActiveFields);
}
