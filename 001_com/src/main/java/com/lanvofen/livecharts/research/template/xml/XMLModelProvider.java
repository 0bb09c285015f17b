/*
 * Loads the XML document of one model definition on a background thread and exposes its root
 * element to templates. The first get or isEmpty on the model starts one download, and until it
 * arrives lookups see an empty XMLElementModel. The parsed root is swapped in on the Swing event
 * thread, and then the provider marks itself complete and notifies its listeners, unless release
 * came first. The raw text of each URL goes into a small LRU map shared by all providers, which is
 * read unless reload is set.
 */
package com.lanvofen.livecharts.research.template.xml;

import com.lanvofen.livecharts.research.template.ModelInfo;
import com.lanvofen.livecharts.research.template.ModelProviderAdapter;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.LRUCache;
import com.lanvofen.util.common.StringInputStream;

import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;

import java.util.Map;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Model of one "xml" model definition: the document at the definition's URL, read as an
 * {@link XMLElementModel} of its root element. The download starts at the first lookup, so a
 * reload flag set after creation still applies. Responses are kept for the definition's time to
 * live (seconds; 0 keeps nothing).
 */
public class XMLModelProvider extends ModelProviderAdapter {
    private static final Logger logger = Logger.getLogger(XMLModelProvider.class);
    /** url -> {Long fetch time, String xml}; shared by all providers. */
    private static final Map cache = new LRUCache(20);

    private final ModelInfo modelInfo;
    private final String symbol;
    /**
     * Empty until the download arrives; it is then replaced on the event thread, never changed in
     * place.
     */
    private XMLElementModel root = new XMLElementModel();
    /**
     * Set by the first load, so no later lookup starts another download, whatever the first one's
     * outcome.
     */
    private boolean requested = false;
    /**
     * Read on the event thread, so a document that arrives after release neither replaces root nor
     * notifies listeners.
     */
    private boolean released = false;

    /** Reads like the root element once loaded; before that it starts the download and is empty. */
    private final TemplateHashModel model = new TemplateHashModel() {
        public TemplateModel get(String key) {
            // load runs before every read so that the first read of any kind starts the download;
            // that read itself still sees the empty root.
            load();
            return root.get(key);
        }

        public boolean isEmpty() {
            load();
            return root.isEmpty();
        }
    };

    public XMLModelProvider(ModelInfo modelInfo, String symbol) {
        this.modelInfo = modelInfo;
        this.symbol = symbol;
    }

    public TemplateModel getModel() {
        return model;
    }

    @Override
    public String getModelType() {
        return modelInfo.getId();
    }

    public void release() {
        released = true;
    }

    /** The definition's URL with its placeholders filled; {symbol} is this provider's symbol when the definition uses one. */
    protected String getUrl() {
        if (modelInfo.isUseSymbol()) {
            return LCUtil.buildSymbolUrl(modelInfo.getUrl(), null, symbol);
        }
        return LCUtil.buildStateUrl(modelInfo.getUrl(), null);
    }

    private synchronized void load() {
        if (requested) {
            return;
        }
        requested = true;
        // The download and parse run off the calling thread, so a template read does not wait on
        // the server. The thread is a daemon so that it does not keep the JVM alive.
        Thread loader = new Thread("XMLModelProvider " + modelInfo.getId()) {
            public void run() {
                try {
                    final Element element = fetch(getUrl());
                    // Root, the complete flag and the listener calls are changed only on the event
                    // thread, so listeners are called there.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (!released) {
                                root = new XMLElementModel(element);
                                complete = true;
                                notifyListeners();
                            }
                        }
                    });
                }
                catch (Exception ex) {
                    // The model stays empty and incomplete, as after any failed research download.
                    logger.error("Error while loading XML model " + modelInfo.getId(), ex);
                }
            }
        };
        loader.setDaemon(true);
        loader.start();
    }

    private Element fetch(String url) throws Exception {
        long now = System.currentTimeMillis();
        // Seconds to milliseconds: a time to live of 60 keeps a response for 60000 ms.
        long ttl = modelInfo.getTimeToLive() * 1000L;
        Object[] entry = (Object[]) cache.get(url);
        String xml;
        // Cached text is used only when reload is off and its age is below the time to live.
        // Fetched at t=1000 with ttl 60000, a call at t=50000 (age 49000) reuses it and one at
        // t=61000 downloads again. With ttl 0 no age is below 0.
        if (!reload && entry != null && now - ((Long) entry[0]).longValue() < ttl) {
            xml = (String) entry[1];
        }
        else {
            logger.debug(url);
            xml = CommonUtils.fetchUrlContent(url).toString();
            // A time to live of 0 stores nothing, so such definitions never take a place in the
            // shared cache.
            if (ttl > 0) {
                cache.put(url, new Object[] { Long.valueOf(now), xml });
            }
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // External general and parameter entities are turned off, so a reply cannot make the
        // parser pull in other files or URLs.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The text is parsed again even when it comes from the cache, so every provider gets its
        // own DOM.
        return factory.newDocumentBuilder().parse(new StringInputStream(xml)).getDocumentElement();
    }
}
