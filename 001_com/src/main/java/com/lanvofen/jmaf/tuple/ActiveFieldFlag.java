package com.lanvofen.jmaf.tuple;

/**
 * Per-field limit flags, read through ActiveRecord.hasGlobalFlag and reset with clearGlobalFlag.
 */
public enum ActiveFieldFlag {
    MAXIMUM_REACHED, ///< Field's value has hit the upper limit.
    MINIMUM_REACHED ///< Field's value has hit the lower limit.
    }
