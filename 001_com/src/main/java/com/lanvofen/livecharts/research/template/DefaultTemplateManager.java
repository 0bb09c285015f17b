package com.lanvofen.livecharts.research.template;

import com.lanvofen.livecharts.research.template.fsml.FSMLModelProvider;
import com.lanvofen.livecharts.research.template.record.CCSRecordDataProvider;
import com.lanvofen.livecharts.research.template.record.StandardRecordDataProvider;
import com.lanvofen.livecharts.research.template.record.SymbolRecordsModel;
import com.lanvofen.livecharts.research.template.xml.WebServiceModel;
import com.lanvofen.livecharts.research.template.xml.XMLModelProvider;
import com.lanvofen.livecharts.research.template.xml.XMLRootModel;

import freemarker.template.Template;

/**
 * Default TemplateManager used in all settings other than inside a monsoon.
 */
public class DefaultTemplateManager extends TemplateManager {

    public DefaultTemplateManager() {
        super();
    }

    /**
     * Creates a new template instance that can be used in monsoons.
     *
     * @return the template
     */
    @Override
    public final Template createTemplate() {
        Template template = new Template();
        template.setTemplateCache(this);
        return template;
    }

    /**
     * Gets the localized string for a given template key.
     *
     * @param key the key of the template
     * @return the localized string
     */
    @Override
    public String getLocalizedString(String key) {
        return super.getLocalizedString(key);
    }

    /**
     * Gets the localized template for a given template id.
     *
     * @param templateId the template id
     * @return the localized template
     */
    @Override
    public Template getTemplate(String templateId) {
        return super.getTemplate(templateId);
    }

    /**
     * Creates the model provider for the given model type.
     *
     * @param modelType the type of the model
     * @param templateData the template data
     * @return the created model provider, or null if the model type is unknown
     */
    @Override
    public ModelProvider createModelProvider(String modelType, TemplateData templateData) {
        // Fixed names are checked before the loaded model definitions, so a definition with an id
        // like "record" or "xml" is never used.
        ModelProviderAdapter provider = null;
        // Every provider gets the symbol as it is at creation time.
        String symbol = templateData.getSymbol();

        //get standard or symbol dependent model
        if ("record".equals(modelType)) {
            provider = new StandardRecordDataProvider(symbol);
        }
        else if ("ccs".equals(modelType)) {
            provider = new CCSRecordDataProvider(symbol);
        }
        else if ("symbolRecords".equals(modelType)) {
            provider = new SymbolRecordsModel();
        }
        else if ("fsml".equals(modelType)) {
            provider = new FSMLModelProvider();
        }
        else if ("functions".equals(modelType)) {
            // This is a shared instance, not a new one per template.
            provider = FunctionsModel.getInstance();

        }

        // get xml root or model
        else if ("xml".equals(modelType)) {
            provider = new XMLRootModel(symbol);
        }
        else if (WebServiceModel.modelType.equals(modelType)) {
            provider = new WebServiceModel(symbol);
        }
        else {
            // Any other name is looked up among the definitions from loadModelInfos. Only a
            // definition of type "xml" produces a provider. Anything else returns null.
            ModelInfo modelInfo = getModelInfo(modelType);
            if (modelInfo != null) {
                String type = modelInfo.getType();
                if ("xml".equals(type)) {
                    provider = new XMLModelProvider(modelInfo, symbol);
                }
            }
        }
        return provider;
    }

}
