package com.lanvofen.livecharts.research.template;

/**
 * Interfaces for classes interested in updates to a model in a template.
 */
public interface ModelListener {

    /**
     * Callback for when the model changes.
     */
    void onModelChanged();
}
