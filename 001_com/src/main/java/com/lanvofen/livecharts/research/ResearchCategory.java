/*
 * Describes a research category by id and fallback name, plus optional symbol and exchange filter
 * strings. The display name prefers a localized label keyed by the id.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

/**
 * A research category with optional symbol and exchange filters.
 */
public final class ResearchCategory {
    private String id;
    private String name;
    private String symbolFilter;
    private String exchangeFilter;

    public ResearchCategory(String name) {
        this.name = name;
    }

    public ResearchCategory(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public ResearchCategory(String id, String name, String symbolFilter, String exchFilter) {
        this.id = id;
        this.name = name;
        this.symbolFilter = symbolFilter;
        this.exchangeFilter = exchFilter;
    }

    /**
     * Copies the name and filters of cat under a new id.
     */
    public ResearchCategory(String id, ResearchCategory cat) {
        this.id = id;
        this.name = cat.name;
        this.symbolFilter = cat.symbolFilter;
        this.exchangeFilter = cat.exchangeFilter;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getName() {
        // An empty or missing label falls back to the stored name; with a null id the key becomes
        // "rsrchtype.null.label".
        String label = LanguageManager.getInstance().lookup("rsrchtype." + id + ".label", "");
        if (!CommonUtils.isEmpty((Object) label))
            return label;
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getSymbolFilter() {
        return symbolFilter;
    }

    public final String getExchangeFilter() {
        return exchangeFilter;
    }
}
