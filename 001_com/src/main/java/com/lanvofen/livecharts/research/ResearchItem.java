/*
 * Holds one research entry: its id, the template it uses with its parameter string, whether it
 * accepts a symbol, and optional symbol and exchange filters. Apart from the display name, every
 * value is returned exactly as it was given to the constructor.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.livecharts.common.Iconifiable;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import javax.swing.Icon;

public final class ResearchItem implements Iconifiable {
    private String id;
    private String fallbackName;
    private String templateId;
    private String templateParams;
    private boolean symbolable;
    private String symbolFilter;
    private String exchangeFilter;

    public ResearchItem() {
    }

    public ResearchItem(String id, String templateId, String fallbackName, String templateParams, boolean symbolable, String symbolFilter, String exchangeFilter) {
        this.id = id;
        this.templateId = templateId;
        this.fallbackName = fallbackName;
        this.templateParams = templateParams;
        this.symbolable = symbolable;
        this.symbolFilter = symbolFilter;
        this.exchangeFilter = exchangeFilter;
    }

    public final String getName() {
        // Uses the localized label for "rsrch.<id>.label" when it is non-empty, and otherwise
        // returns the fallback name passed in.
        String label = LanguageManager.getInstance().lookup("rsrch." + id + ".label", "");
        if (!CommonUtils.isEmpty((Object) label))
            return label;
        return fallbackName;
    }

    public final String getId() {
        return id;
    }

    public final String getTemplateParams() {
        return templateParams;
    }

    public final String getTemplateId() {
        return templateId;
    }

    /**
     * The normal and selected icons are the same fundamentals icon.
     */
    public final Icon getIcon() {
        return ResourceManager.fundamentalsStateIcon.getIcon();
    }

    public final Icon getSelectedIcon() {
        return ResourceManager.fundamentalsStateIcon.getIcon();
    }

    public final boolean isSymbolable() {
        return symbolable;
    }

    public final String getSymbolFilter() {
        return symbolFilter;
    }

    public final String getExchangeFilter() {
        return exchangeFilter;
    }
}
