package com.lanvofen.jmaf.charts.study.common;

/**
 * The interface to handle Common Studies calculation errors
 */
public interface CommonStudyCalcErrorHandler {
    /**
     * Error handler
     *
     * @param errMsg Short error message
     */
    public void handleCalcError(String errMsg);
}
