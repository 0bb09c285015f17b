/*
 * Acts as a hash of XML model providers keyed by definition id. get looks up the definition,
 * creates an XMLModelProvider for it with this root's symbol and reload flag, listens to it and
 * keeps it. Every provider change recomputes completeness over all created providers and is passed
 * on to this root's own listeners. release detaches and releases every provider, and setReload
 * passes the flag to existing providers and to those created later.
 */
package com.lanvofen.livecharts.research.template.xml;

import com.lanvofen.livecharts.research.template.ModelInfo;
import com.lanvofen.livecharts.research.template.ModelProvider;
import com.lanvofen.livecharts.research.template.ModelProviderAdapter;
import com.lanvofen.livecharts.research.template.ModelProviderListener;
import com.lanvofen.livecharts.research.template.TemplateManager;

import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The "xml" model: every loaded "xml" model definition by its id, as in ${xml.news.item}. A
 * definition's provider is created at its first lookup; the root is complete once all created
 * providers are.
 */
public class XMLRootModel extends ModelProviderAdapter implements ModelProviderListener, TemplateHashModel {
    protected final String symbol;
    /**
     * Key to provider. Only keys that have a definition are stored, so an unknown key is looked up
     * again on every get.
     */
    private Map providers = new HashMap();

    /**
     * Starts incomplete, so that the template provider listens for the documents that arrive
     * later.
     */
    public XMLRootModel(String symbol) {
        this.symbol = symbol;
    }

    /**
     * The model definition for a key, or null when there is none.
     */
    protected ModelInfo getModelInfo(String key) {
        ModelInfo info = TemplateManager.getInstance().getModelInfo(key);
        // A definition of any other type counts as absent, so its key yields a missing value.
        return (info != null && "xml".equals(info.getType())) ? info : null;
    }

    public synchronized TemplateModel get(String key) {
        ModelProvider provider = (ModelProvider) providers.get(key);
        if (provider == null) {
            ModelInfo info = getModelInfo(key);
            if (info == null) {
                return null;
            }
            provider = new XMLModelProvider(info, symbol);
            // Created providers take the current flag; later changes reach them through setReload.
            provider.setReload(reload);
            provider.addListener(this);
            providers.put(key, provider);
        }
        return provider.getModel();
    }

    /**
     * Never empty, since any key may name a definition.
     */
    public boolean isEmpty() {
        return false;
    }

    public TemplateModel getModel() {
        return this;
    }

    @Override
    public String getModelType() {
        return "xml";
    }

    /**
     * Completeness is the AND over every created provider: with news loaded and quotes still
     * loading the root stays incomplete. Listeners are notified on every change either way.
     */
    public synchronized void onProviderChanged(ModelProvider provider) {
        boolean all = true;
        for (Iterator it = providers.values().iterator(); it.hasNext();) {
            all &= ((ModelProvider) it.next()).isComplete();
        }
        complete = all;
        notifyListeners();
    }

    public synchronized void release() {
        for (Iterator it = providers.values().iterator(); it.hasNext();) {
            ModelProvider provider = (ModelProvider) it.next();
            // The listener is removed first, so this root takes no further notices from a provider
            // it has dropped.
            provider.removeListener(this);
            provider.release();
        }
        providers.clear();
    }

    @Override
    public synchronized void setReload(boolean reload) {
        super.setReload(reload);
        for (Iterator it = providers.values().iterator(); it.hasNext();) {
            ((ModelProvider) it.next()).setReload(reload);
        }
    }
}
