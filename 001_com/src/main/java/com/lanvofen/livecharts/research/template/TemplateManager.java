package com.lanvofen.livecharts.research.template;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.StringInputStream;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import freemarker.template.CacheListener;
import freemarker.template.Template;
import freemarker.template.TemplateCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Template manager used for loading research templates.  Template managers can
 * be obtained from the monsoon factory, and for deployments outside a monsoon,
 * a DefaultTemplateManager will be returned.
 *
 * @see ModelProvider
 * @see DefaultTemplateManager
 */
public abstract class TemplateManager implements TemplateCache {
    private static final Logger logger = Logger.getLogger(TemplateManager.class);

    /**
     * Raw template texts, stored under plain keys and under key_country keys for localized
     * variants.
     */
    private Map templateTexts = new HashMap();
    private Map modelInfos = new HashMap();

    //cache compiled templates by their key
    private Map compiledTemplates = new HashMap();

    /**
     * This runs during field initialization, before any subclass constructor has run, so
     * createTemplate must not depend on the subclass's own fields.
     */
    private Template fallbackTemplate = createTemplate();

    private static TemplateManager instance;

    public static TemplateManager getInstance() {
        if (instance == null) {
            try {
                // The factory's manager is used when available. Any exception while getting it
                // falls back to a DefaultTemplateManager.
                instance = LiveChartState.getInstance().
                            getLcPadContainer().getMonsoonFactory().getTemplateManager();
            }
            catch (Exception ex) {
                instance = new DefaultTemplateManager();
            }
        }
        return instance;
    }

    /**
     * Creates a new template instance that can be used in monsoons.
     *
     * @return the created template
     */
    public abstract Template createTemplate();

    /**
     * Create a template provider.
     *
     * @param providerId identity of the provider
     * @param templateData data for the template
     * @return the template provider
     */
    public static TemplateAndModelProvider createProvider(String providerId, TemplateData templateData) {
        return new DefaultTemplateAndModelProvider(providerId, templateData);
    }

    /**
     * Retrieves a localized template string with the given key.
     *
     * @param key the key of the template string
     * @return the localized template string
     */
    public String getLocalizedString(String key) {
        String localeString = LanguageManager.getInstance().getLocaleString();
        String country = LanguageManager.countryForLocale(localeString);

        //Keep simple word in simple keys & put all the word with postfix in Non_Simple keys
        String simpleKey = key;

        // For key "news" and country C, "news_C" is tried first. If that text is missing or empty,
        // "news" is used. If neither exists, the result is "".
        String localized = (String) templateTexts.get(simpleKey + "_" + country);
        String string = (localized != null) ? localized : "";
        if(CommonUtils.isEmpty(string))
        {
            string = (String) templateTexts.get(key);
        }

        return (string != null) ? string : "";
    }

    /**
     * Gets a template object which contains the template text associated
     * with the given key.
     *
     * @param key the key of the template
     * @return the template instance
     */
    public Template getTemplate(String key) {
        String localeString = LanguageManager.getInstance().getLocaleString();
        String country = LanguageManager.countryForLocale(localeString);
        //Keep simple word in simple keys & put all the word with postfix in Non_Simple keys
        String simpleKey = key;
        String nonSimpleKey = key + "_" + country;

        // A key with no text at all compiles as an empty template and is cached like any other.
        String content = "";
        String cacheKey = simpleKey;

        // A compiled country variant wins. Otherwise the plain key's compiled template or text is
        // used, and each is cached under the key it came from.
        if (compiledTemplates.containsKey(nonSimpleKey)) {
            return (Template) compiledTemplates.get(nonSimpleKey);
        }
        if (templateTexts.containsKey(nonSimpleKey)) {
            content = (String) templateTexts.get(nonSimpleKey);
            cacheKey = nonSimpleKey;
        }
        else {
            if (compiledTemplates.containsKey(simpleKey)) {
                return (Template) compiledTemplates.get(simpleKey);
            }
            if (templateTexts.containsKey(simpleKey)) {
                content = (String) templateTexts.get(simpleKey);
            }
        }

        if (content != null) {
            try {
                Template template = new Template(new StringInputStream(content));
                template.setTemplateCache(this);
                compiledTemplates.put(cacheKey, template);
                return template;
            }
            catch (Exception ex) {
                // On a compile error, the shared fallback is returned. Nothing is cached, so the
                // next call tries to compile again.
                logger.error("Error while getting template: " + key);
            }
        }

        return fallbackTemplate;
    }

    /**
     * Called to load all the templates.
     *
     * @param templateProps the template strings
     */
    public final void loadTemplates(LCSessionProperties templateProps) {
        // Replaces all texts. The compiled templates map is cleared as well.
        templateTexts.clear();
        compiledTemplates.clear();

        // put all templates into the map
        Iterator it = templateProps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            templateTexts.put((String) entry.getKey(), (String) entry.getValue());
        }
    }

    /**
     * Loads all the model definitions.
     *
     * @param modelProps contains model definitions
     */
    public final void loadModelInfos(LCSessionProperties modelProps) {
        modelInfos.clear();

        // iterate through all the model props
        int count = modelProps.getInt("modelcount", 0);
        for (int i=0; i<count; i++) {
            String base = "model" + i + ".";
            String id = modelProps.getProperty(base + "id");
            if (id != null) {
                ModelInfo modelInfo = new ModelInfo(id);
                modelInfo.setType(modelProps.getProperty(base + "type"));
                modelInfo.setUrl(modelProps.getProperty(base + "url"));
                modelInfo.setTimeToLive(modelProps.getInt(base + "timetolive", 0));
                modelInfo.setUseSymbol(modelProps.getBoolean(base + "usesymbol", false));
                modelInfos.put(id, modelInfo);
            }
        }
    }

    /**
     * Gets the model info for the given model id.
     *
     * @param modelId the model id
     * @return the model info
     */
    public final ModelInfo getModelInfo(String modelId) {
        return (ModelInfo) modelInfos.get(modelId);
    }

    /**
     * Creates the {@link com.lanvofen.livecharts.research.template.ModelProvider} for the given model type.
     *
     * @param modelType the type of the model
     * @param templateData the template data
     * @return the model provider
     */
    public abstract ModelProvider createModelProvider(String modelType, TemplateData templateData);

    /**
     * {@inheritDoc}
     * @see {@link freemarker.template.TemplateCache#addCacheListener(freemarker.template.CacheListener)}
     */
    public void addCacheListener(CacheListener l) {
    }

    /**
     * {@inheritDoc}
     * @see {@link freemarker.template.TemplateCache#listCachedFiles()}
     */
    public Iterator listCachedFiles() {
        // No cached file listing is provided. Callers get null.
        logger.info("listCachedFiles called");
        return null;
    }

    /**
     * {@inheritDoc}
     * @see {@link freemarker.template.TemplateCache#removeCacheListener(freemarker.template.CacheListener)}
     */
    public void removeCacheListener(CacheListener l) {
    }

    /**
     * {@inheritDoc}
     * @see {@link freemarker.template.TemplateCache#startAutoUpdate()}
     */
    public void startAutoUpdate() {
    }

    /**
     * {@inheritDoc}
     * @see {@link freemarker.template.TemplateCache#stopAutoUpdate()}
     */
    public void stopAutoUpdate() {
    }
}
