/*
 * Base model provider that keeps a list of listeners and the shared complete and reload flags.
 * Subclasses set complete and call notifyListeners when their data changes.
 */
package com.lanvofen.livecharts.research.template;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base {@link com.lanvofen.livecharts.research.template.ModelProvider} implementation that handles listeners.
 */
public abstract class ModelProviderAdapter implements ModelProvider {
    /**
     * Starts false; subclasses set it, and the default isComplete reports it.
     */
    protected boolean complete = false;
    private List listeners = new ArrayList();
    protected boolean reload = false;

    /**
     * @see com.lanvofen.livecharts.research.template.ModelProvider#isComplete()
     * @return is the model provider complete
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * Adds a model provider listener.
     */
    public final synchronized void addListener(ModelProviderListener listener) {
        // Duplicate listeners are ignored, so each listener is called once per notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a model provider listener.
     */
    public final synchronized void removeListener(ModelProviderListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notifies all listeners.
     */
    protected final synchronized void notifyListeners() {
        // Listeners run on a snapshot, so a callback may add or remove listeners without
        // disturbing the loop; callbacks run while this object's lock is held.
        List copy = new ArrayList(listeners);
        for (Iterator it = copy.iterator(); it.hasNext();) {
            ModelProviderListener listener = (ModelProviderListener) it.next();
            listener.onProviderChanged(this);
        }
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public String getModelType() {
        return null;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }
}
