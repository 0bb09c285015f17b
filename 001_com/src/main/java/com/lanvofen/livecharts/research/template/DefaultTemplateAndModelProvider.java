/*
 * Builds the FreeMarker root hash for one template and renders the template against it. The
 * constructor reads the template text for the model types listed in its MODELS_START comment. init
 * then fills the hash with the template id, the symbol, the URL-decoded template params, the
 * template properties and one model per type from the template manager. Incomplete providers get
 * this object as a listener, and each change replaces that type's entry, rechecks completeness and
 * notifies this provider's own listeners. release detaches from and releases every provider.
 */
package com.lanvofen.livecharts.research.template;

import com.lanvofen.util.common.CommonUtils;

import freemarker.template.SimpleHash;
import freemarker.template.Template;
import freemarker.template.TemplateModelRoot;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DefaultTemplateAndModelProvider extends ModelProviderAdapter implements ModelProviderListener, TemplateAndModelProvider {
    /**
     * Example: "<!-- MODELS_START record,xml MODELS_END -->" captures "record,xml"; the list
     * cannot contain spaces.
     */
    private static final Pattern modelPattern = Pattern.compile("<!-- *MODELS_START +([^ ]+) +MODELS_END *-->");
    private static final TemplateManager templateManager = TemplateManager.getInstance();

    private String templateId;
    private TemplateData templateData;
    private List modelTypes;
    private Map providers = new HashMap();
    private SimpleHash model;

    public DefaultTemplateAndModelProvider(String templateId, TemplateData templateData) {
        this.templateId = templateId;
        this.templateData = templateData;
        String text = templateManager.getLocalizedString(this.templateId);
        // the template text declares the model types it needs
        Matcher matcher = modelPattern.matcher(text);
        // With no marker the list is empty, so no providers are created and init marks the model
        // complete at once.
        modelTypes = matcher.find() ? Arrays.asList(matcher.group(1).split(",")) : new ArrayList(0);
        init();
    }

    /**
     * Later puts overwrite earlier ones: properties override params of the same name, and model
     * types override both.
     */
    private void init() {
        model = new SimpleHash();
        model.put("templateId", templateId);
        model.put("symbol", templateData.getSymbol());

        // handle template params
        String params = templateData.getTemplateParams();
        if (params != null) {
            String[] keyVals = params.split("&");
            for (int i=0, size=keyVals.length; i < size; i++) {
                String keyVal = keyVals[i];
                try {
                    // A pair without '=' throws when split[1] is read; the exception is printed
                    // and that pair is skipped.
                    String[] split = keyVal.split("=");
                    model.put(split[0], URLDecoder.decode(split[1], "utf-8"));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // create properties model
        if (templateData.getProperties() != null) {
            Map props = templateData.getProperties();
            for (Iterator it=props.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                model.put((String) entry.getKey(), CommonUtils.toTemplateModel(entry.getValue()));
            }
        }

        // add the standard models
        for (Iterator it=modelTypes.iterator(); it.hasNext();) {
            String modelType = (String) it.next();
            // A null provider, for a type the manager does not know, leaves that type out of both
            // the model and the completeness check.
            ModelProvider provider = templateManager.createModelProvider(modelType, templateData);

            if (provider != null) {
                model.put(modelType, provider.getModel());
                providers.put(modelType, provider);
                // Only incomplete providers are listened to; complete ones never change the hash
                // after this point.
                if (!provider.isComplete()) {
                    provider.addListener(this);
                }
            }
        }
        updateComplete();
    }

    public final Template getTemplate() {
        return templateManager.getTemplate(templateId);
    }

    public final TemplateModelRoot getModel() {
        return model;
    }

    /**
     * The hash entry is replaced on every change, but completeness is rechecked only when this
     * provider reports complete.
     */
    public final void onProviderChanged(ModelProvider provider) {
        String modelType = provider.getModelType();
        model.put(modelType, provider.getModel());

        if (provider.isComplete()) {
            updateComplete();
        }

        notifyListeners();
    }

    /**
     * Completeness is one-way: it turns true only when every provider is complete, or at once when
     * there are none, and is never reset.
     */
    private void updateComplete() {
        if (complete) {
            return;
        }

        for (Iterator it=providers.values().iterator(); it.hasNext();) {
            ModelProvider provider = (ModelProvider) it.next();
            if (!provider.isComplete()) {
                return;
            }
        }
        complete = true;
    }

    /**
     * The listener is removed before release so a released provider cannot call back here;
     * clearing the map empties later setReload and updateComplete loops.
     */
    public final void release() {
        for (Iterator it=providers.values().iterator(); it.hasNext();) {
            ModelProvider provider = (ModelProvider) it.next();
            provider.removeListener(this);
            provider.release();
        }
        providers.clear();
    }

    public final String render() {
        Template template = getTemplate();
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer);
        template.process(model, out);
        out.flush();
        return writer.toString();
    }

    /**
     * Passes the flag to every provider still held, after setting this object's own.
     */
    @Override
    public final void setReload(boolean reload) {
        super.setReload(reload);

        for (Iterator it=providers.values().iterator(); it.hasNext();) {
            ModelProvider provider = (ModelProvider) it.next();
            provider.setReload(reload);
        }
    }
}
