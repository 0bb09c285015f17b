/*
 * A LinkedHashMap whose entries iterate in insertion order, carrying a name kept apart from its
 * entries.
 */
package com.lanvofen.jmaf.baml.common;

import java.util.LinkedHashMap;

public final class FunctionalMap extends LinkedHashMap {

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    private String name;
}
