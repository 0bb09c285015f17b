/*
 * Fixed format definition with no state of its own: the constructor only passes constant values to
 * SimpleLiveFormatDef, so every instance is alike.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;

/**
 * The format a vertical scale uses until its data gives one, and for relative strength
 * (percent) values: two decimals, decimal denominators, status 0 (available).
 */
public final class DefaultFormatDef extends SimpleLiveFormatDef {
    public DefaultFormatDef() {
        super(new FormatDefinition(2, 1, 1), 0);
    }
}
