/*
 * Template viewer whose data is a BamlTemplateData, so an account item can go with the template.
 * Both setters write into that data, and when updatesEnabled is false they apply the theme and
 * move the caret to the start.
 */
package com.lanvofen.livecharts.cobrand.baml.template;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.livecharts.template.TemplateViewerPane;

public final class BamlTemplateViewerPane extends TemplateViewerPane {

    /**
     * Both methods below cast templateData to this type, so replacing it with any other
     * TemplateData would make them throw ClassCastException.
     */
    public BamlTemplateViewerPane() {
        templateData = new BamlTemplateData();
    }
    
    public final void setAccountItem(BamlAccountBaseItem accountItem) {
        ((BamlTemplateData) templateData).setAccountItem(accountItem);
        if (!updatesEnabled) {
            applyTheme();
            setCaretPosition(0);
        }
    }

    /**
     * Clears the symbol and properties to null and stores the template name, parameters and
     * account item.
     */
    public final void loadTemplate(String templateName, String symbol,
                                   String templateParams, BamlAccountBaseItem accountItem) {
        this.templateName = templateName;
        templateData.setSymbol(null);
        templateData.setProperties(null);
        templateData.setTemplateParams(templateParams);
        ((BamlTemplateData) templateData).setAccountItem(accountItem);
        if (!updatesEnabled) {
            applyTheme();
            setCaretPosition(0);
        }
    }
}
