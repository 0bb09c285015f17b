/*
 * Holds one symbol extension and its description. It stores the extension without surrounding
 * brackets and adds them back when the extension is written to properties or shown as text.
 */
package com.lanvofen.livecharts.runtime.symext;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

public final class SymbolExtension {
    public String extension;
    public String description;

    public SymbolExtension(String extension, String description) {
        // Strips at most one leading '[' and one trailing ']', so '[US]' and 'US' both store 'US';
        // a null extension throws NullPointerException here.
        if (extension.startsWith("[")) {
            extension = extension.substring(1);
        }

        if (extension.endsWith("]")) {
            extension = extension.substring(0, extension.length() - 1);
        }

        this.extension = extension;
        this.description = description;
    }

    public SymbolExtension(LCSessionProperties sessionProperties) {
        this(sessionProperties.getProperty("ext"), sessionProperties.getProperty("desc"));
    }

    public final String getExt() {
        return extension;
    }

    public final String getDesc() {
        return description;
    }

    public final LCSessionProperties getProperties() {
        LCSessionProperties sessionProperties;
        (sessionProperties = new LCSessionProperties()).setProperty("ext", "[" + extension + "]");
        // The description is written only when it is non-empty, so blank descriptions leave no
        // 'desc' key.
        if (!CommonUtils.isEmpty((Object) description)) {
            sessionProperties.setProperty("desc", description);
        }

        return sessionProperties;
    }

    @Override
    public final String toString() {
        return "[" + this.extension + "] " + CommonUtils.stringOrDefault((Object) description, "");
    }
}
