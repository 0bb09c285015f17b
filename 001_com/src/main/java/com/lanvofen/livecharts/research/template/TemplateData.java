/*
 * Mutable holder of a symbol, a property map and a raw parameter string, which model providers
 * read when they build a template's model.
 */
package com.lanvofen.livecharts.research.template;

import java.util.Map;

public class TemplateData {
    private String symbol;
    private Map properties;
    /**
     * Ampersand-separated key=value text.
     */
    private String templateParams;

    public TemplateData() {
        super();
    }

    public TemplateData(String symbol, Map properties, String templateParams) {
        this.symbol = symbol;
        // Stores the map reference as given, so later changes to that map show through
        // getProperties.
        this.properties = properties;
        this.templateParams = templateParams;
    }

    public String getTemplateParams() {
        return templateParams;
    }

    public void setTemplateParams(String templateParams) {
        this.templateParams = templateParams;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }
}
