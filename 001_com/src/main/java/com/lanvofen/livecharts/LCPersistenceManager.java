/*
 * Base for session storage back ends: load, save and access to the last persisted properties. It
 * also provides a shared step that drops every group from the in-memory properties that a freshly
 * loaded set redefines. Subclasses assign lastPersisted before calling pruneStaleEntries.
 */
package com.lanvofen.livecharts;

import com.lanvofen.util.struct.LCSessionProperties;

public abstract class LCPersistenceManager {
    protected LCSessionProperties lastPersisted;

    public abstract void load(LCSessionProperties props);
    public abstract void save(LCSessionProperties props);
    public abstract LCSessionProperties getLastPersistedProperties();

    /**
     * Requires lastPersisted to be non-null; this method only reads it.
     */
    protected void pruneStaleEntries(LCSessionProperties props) {
        // A count key marks a whole indexed group, and removing by prefix stops old entries beyond
        // the new count from surviving. For example, if props has wrkspc5 keys and the loaded set
        // has wrkspc.count 3, those wrkspc5 keys are gone after putAll.
        if (lastPersisted.containsKey("wrkspc.count")) {
            props.removeKeysWithPrefix("wrkspc");
        }
        if (lastPersisted.containsKey("global.prtfl.count")) {
            props.removeKeysWithPrefix("global.prtfl");
        }
        if (lastPersisted.containsKey("global.shrprtfl.count")) {
            props.removeKeysWithPrefix("global.shrprtfl");
        }
        if (lastPersisted.containsKey("global.userfieldset.count")) {
            props.removeKeysWithPrefix("global.userfieldset");
        }
        if (lastPersisted.containsKey("global.news.namedfilters.count")) {
            props.removeKeysWithPrefix("global.news.namedfilters");
        }
        if (lastPersisted.containsKey("global.news.markednews")) {
            props.remove("global.news.markednews");
        }
        if (lastPersisted.containsKey("global.defaultfieldset")) {
            props.remove("global.defaultfieldset");
        }
        if (lastPersisted.containsKey("global.dflt.")) {
            props.remove("global.dflt.");
        }
    }
}
