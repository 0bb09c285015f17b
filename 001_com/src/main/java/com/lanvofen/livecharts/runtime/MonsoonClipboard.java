/*
 * Holds at most one pad's type and properties under the instance lock, so a cut or copy and a
 * paste on different threads see a matching pair. Properties are copied on every set and on every
 * read, so no pad shares the stored instance.
 */
package com.lanvofen.livecharts.runtime;

import com.lanvofen.util.struct.LCSessionProperties;

/**
 * The application's pad clipboard: holds the type and properties of one cut or copied pad, from
 * which any number of pads can be pasted.
 */
public final class MonsoonClipboard {

    private String padType;

    private LCSessionProperties padProperties;

    /**
     * Keeps a copy of the properties, so later changes to the pad do not reach the clipboard.
     */
    public synchronized void set(String padType, LCSessionProperties padProperties) {
        this.padType = padType;
        this.padProperties = padProperties == null ? new LCSessionProperties() : padProperties.copy();
    }

    public synchronized boolean hasContent() {
        // Empty until the first set. A set with a null type empties it again, even when properties
        // are given.
        return padType != null;
    }

    public synchronized String getPadType() {
        return padType;
    }

    /**
     * A fresh copy each time, so every pasted pad gets its own properties.
     */
    public synchronized LCSessionProperties getPadProperties() {
        return padProperties == null ? null : padProperties.copy();
    }
}
