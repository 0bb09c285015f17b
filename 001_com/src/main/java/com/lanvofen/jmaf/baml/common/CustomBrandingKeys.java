/*
 * Holds a site, a segment and an insertion-ordered map from branding keys to values.
 */
package com.lanvofen.jmaf.baml.common;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An object used to hold the keys and values used to brand custom pages.
 */
public final class CustomBrandingKeys {

    public final String getSite() {
        return site;
    }

    public final void setSite(String site) {
        this.site = site;
    }

    public final String getSegment() {
        return segment;
    }

    public final void setSegment(String segment) {
        this.segment = segment;
    }

    /**
     * Returns the live key view of the LinkedHashMap in insertion order, so walking it alongside
     * getValues pairs each key with its value.
     */
    public final Set getKeys() {
        return brandingMap.keySet();
    }

    public final Collection getValues() {
        return brandingMap.values();
    }

    private String site;

    private String segment;

    private Map brandingMap = new LinkedHashMap();
}
