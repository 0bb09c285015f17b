/*
 * Template manager that adds a "bamlacc" model provider, which builds its model from the template
 * data, and leaves every other name and all strings and templates to the default manager.
 */
package com.lanvofen.livecharts.cobrand.baml.template;

import com.lanvofen.livecharts.cobrand.baml.template.record.BamlAccountRecordDataProvider;
import com.lanvofen.livecharts.research.template.DefaultTemplateManager;
import com.lanvofen.livecharts.research.template.ModelProvider;
import com.lanvofen.livecharts.research.template.TemplateData;

import freemarker.template.Template;

public final class BamlTemplateManager extends DefaultTemplateManager {

    public BamlTemplateManager() {
    }

    @Override
    public final ModelProvider createModelProvider(String name, TemplateData data) {
        // Exact, case-sensitive match; putting the constant first means a null name goes to the
        // base class.
        if ("bamlacc".equals(name)) {
            return new BamlAccountRecordDataProvider(data);
        } else {
            return super.createModelProvider(name, data);
        }
    }
    
    /**
     * Pure delegation to the default manager.
     */
    @Override
    public final String getLocalizedString(String key) {
        return super.getLocalizedString(key);
    }

    @Override
    public final Template getTemplate(String templateName) {
        return super.getTemplate(templateName);
    }
}
