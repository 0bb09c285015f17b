package com.lanvofen.jmaf.blackscholes;

/**
 * Wraps configuration settings for a BlackScholesRecord to allow use of a global parameter set
 */
public final class BlackScholesSettings {

    /**
     * Defaults: the global parameter set is used and futureOptions is false. A fresh model is
     * still kept for when global values are switched off.
     */
    private boolean useGlobalValues;
    private BlackScholesModel model;
    private boolean futureOptions;

    public BlackScholesSettings() {
        useGlobalValues = true;
        model = new BlackScholesModel();
        futureOptions = false;
    }

    /**
     * Is the global parameter calculation model being used?
     */
    public final boolean isUseGlobalValues() {
        return useGlobalValues;
    }

    /**
     * Changes whether or not the global parameter set is being used.
     * @param useGlobalValues Whether to use the global values from the library
     */
    public final void setUseGlobalValues(final boolean useGlobalValues) {
        this.useGlobalValues = useGlobalValues;
    }

    /**
     * Obtains the modifiable option model for the calculation.
     * @return The modifiable model object
     */
    public final BlackScholesModel getModel() {
        return model;
    }

    /**
     * Obtains the currently active option model. If <code>isUseGlobalValues()</code>
     * returns false, this is the modifiable model object. If it returns true
     * this will be null.
     * @return The in-use model for the calculation, or null
     */
    public final BlackScholesModel getActiveModel() {
        // null tells the caller to use the global values. getModel still returns the modifiable
        // model.
        if(useGlobalValues) {
            return null;
        }
        return model;
    }

    public final boolean isFutureOptions() {
        return futureOptions;
    }

    public final void setFutureOptions(boolean futureOptions) {
        this.futureOptions = futureOptions;
    }
}
