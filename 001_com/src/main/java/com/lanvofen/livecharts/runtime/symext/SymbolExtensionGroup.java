/*
 * Names an ordered list of SymbolExtension entries and moves it to and from flat session
 * properties. Entries are saved under the prefixes 'ext0.', 'ext1.' and so on, with a 'count' key.
 * Loading skips any entry whose extension is empty. The copy constructor and copy() build a fresh
 * SymbolExtension per entry, so field edits on a copy do not reach the original.
 */
package com.lanvofen.livecharts.runtime.symext;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SymbolExtensionGroup {
    private String name;
    /**
     * Untyped list that every reader casts to SymbolExtension, so only those objects may be added;
     * copy() replaces it on the new group.
     */
    public List extensions = new ArrayList();

    public SymbolExtensionGroup(String name) {
        this.name = name;
    }

    public SymbolExtensionGroup(SymbolExtensionGroup symbolExtensionGroup) {
        this.name = symbolExtensionGroup.name;
        Iterator iterator = symbolExtensionGroup.extensions.iterator();

        while(iterator.hasNext()) {
            SymbolExtension symbolExtension = (SymbolExtension)iterator.next();
            this.extensions.add(new SymbolExtension(symbolExtension.getExt(),symbolExtension.getDesc()));
        }

    }

    public SymbolExtensionGroup(LCSessionProperties lcSessionProperties) {
        this.name = lcSessionProperties.getProperty("name");
        // A missing count reads as 0 and gives an empty group.
        int countItems = lcSessionProperties.getInt("count", 0);

        for(int i = 0; i < countItems; ++i) {
            SymbolExtension symbolExtension;
            // Entries with an empty extension are dropped, so the list may be shorter than count
            // and the next save renumbers the rest from ext0.
            if (!CommonUtils.isEmpty((Object)(symbolExtension = new SymbolExtension(lcSessionProperties
                    .getSubProperties("ext" + i + ".")))
                    .getExt())) {
                this.extensions.add(symbolExtension);

            }
        }

    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Removes the item at left and inserts it at right; for example, [A,B,C] with 0,2 gives [B,C]
     * and then [B,C,A]. Out-of-range or equal indices leave the list unchanged.
     */
    public final void moveExtension(int left, int right) {
        int count = this.extensions.size();
        if (left >= 0 && left < count && right >= 0 && right < count
                && left != right) {
            SymbolExtension toMove = (SymbolExtension) this.extensions
                    .get(left);
            this.extensions.remove(left);
            this.extensions.add(right, toMove);
        }
    }

    /**
     * The array is new, but it holds the same SymbolExtension objects, so changing an entry's
     * fields changes this group.
     */
    public final SymbolExtension[] getExtensions() {
        SymbolExtension[] symbolExtensions = new SymbolExtension[this.extensions
                .size()];
        int id = 0;
        Iterator symbolIterator = this.extensions.iterator();

        while (symbolIterator.hasNext()) {
            symbolExtensions[id++] = (SymbolExtension) symbolIterator
                    .next();
        }

        return symbolExtensions;
    }

    public final String[] getExtensionsStrings() {
        String[] extensionsStrings = new String[this.extensions.size()];
        int id = 0;
        Iterator symbolIterator = this.extensions.iterator();

        while (symbolIterator.hasNext()) {
            // Each string is the extension with '???' in front, for example 'US' becomes '???US';
            // SymbolExtensionConverter passes this array to SymbolConverter.
            extensionsStrings[id++] = "???"
                    + ((SymbolExtension) symbolIterator.next()).getExt();
        }

        return extensionsStrings;
    }

    public final LCSessionProperties getProperties() {
        LCSessionProperties sessionProperties;
        (sessionProperties = new LCSessionProperties()).setProperty("name",
                this.name);
        sessionProperties.setInt("count", this.extensions.size());
        int id = 0;
        Iterator symbolIterator = this.extensions.iterator();

        while (symbolIterator.hasNext()) {
            // Nests each extension's properties under 'extN.', the same prefixes the properties
            // constructor reads back.
            sessionProperties.addAllWithPrefix(
                    ((SymbolExtension) symbolIterator.next())
                            .getProperties(), "ext" + id + ".");
            ++id;
        }

        return sessionProperties;
    }

    @Override
    public final String toString() {
        return this.name;
    }

    /**
     * Does the same as the copy constructor: a new list holding a fresh SymbolExtension per entry.
     */
    public final SymbolExtensionGroup copy() {
        SymbolExtensionGroup symbolExtensionGroup;
        (symbolExtensionGroup = new SymbolExtensionGroup(this.name)).extensions = new ArrayList();
        Iterator symbolIterator = this.extensions.iterator();

        while (symbolIterator.hasNext()) {
            SymbolExtension currSymbol;
            SymbolExtension newSymbol = new SymbolExtension(
                    (currSymbol = (SymbolExtension) symbolIterator.next()).extension,
                    currSymbol.description);
            symbolExtensionGroup.extensions.add(newSymbol);
        }

        return symbolExtensionGroup;
    }
}
