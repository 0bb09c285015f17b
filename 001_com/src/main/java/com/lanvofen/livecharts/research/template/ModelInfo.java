/*
 * Mutable settings for one configured model: an id, a type, a URL, a time to live and a use-symbol
 * flag, each with a getter and a setter.
 */
package com.lanvofen.livecharts.research.template;

public final class ModelInfo {
    private String modelId;
    private String modelType;
    private String modelUrl;
    /**
     * A plain int that stays 0 unless set.
     */
    private int timeToLive;
    private boolean useSymbol;

    public ModelInfo() {
        super();
    }

    /**
     * Sets only the id; type and URL stay null, timeToLive stays 0 and useSymbol stays false until
     * the setters run.
     */
    public ModelInfo(String modelId) {
        this.modelId = modelId;
    }

    public final String getId() {
        return modelId;
    }

    public final void setId(String modelId) {
        this.modelId = modelId;
    }

    public final String getType() {
        return modelType;
    }

    public final void setType(String modelType) {
        this.modelType = modelType;
    }

    public final String getUrl() {
        return modelUrl;
    }

    public final void setUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }

    public final int getTimeToLive() {
        return timeToLive;
    }

    public final void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }

    public final boolean isUseSymbol() {
        return useSymbol;
    }

    public final void setUseSymbol(boolean useSymbol) {
        this.useSymbol = useSymbol;
    }
}
