package com.lanvofen.livecharts.research.template;

import freemarker.template.TemplateModel;

/**
 * Interface for model providers for research templates.  Model providers are
 * responsible for feeding information into the object tree which is passed into
 * the template renderer.
 */
public interface ModelProvider {

    /**
     * While isComplete() is false, more data may still arrive. Listeners are told about each
     * change through onProviderChanged.
     */
    TemplateModel getModel();
    boolean isComplete();
    void addListener(ModelProviderListener listener);
    void removeListener(ModelProviderListener listener);
    void release();
    String getModelType();
    void setReload(boolean reload);
}
