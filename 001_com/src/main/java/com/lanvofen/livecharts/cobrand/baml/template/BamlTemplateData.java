/*
 * Template data that also carries an account item, alongside the symbol, properties and template
 * parameters held by the base class.
 */
package com.lanvofen.livecharts.cobrand.baml.template;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.livecharts.research.template.TemplateData;

import java.util.Map;

public final class BamlTemplateData extends TemplateData {

    /**
     * Null unless it is given to the constructor or set later.
     */
    private BamlAccountBaseItem accountItem;
    
    
    /**
     * Leaves the account item null and the base fields at the base class's defaults.
     */
    public BamlTemplateData() {
    }

    public BamlTemplateData(String symbol, Map properties, String templateParams,
                            BamlAccountBaseItem accountItem) {
        super(symbol, properties, templateParams);
        this.accountItem = accountItem;
    }

    public final BamlAccountBaseItem getAccountItem() {
        return accountItem;
    }

    public final void setAccountItem(BamlAccountBaseItem accountItem) {
        this.accountItem = accountItem;
    }
}
