package com.lanvofen.jmaf.charts.study.common;

/**
 * Callback interface for receiving event when a study property changes
 * <p>
 * @see CommonStudySeries
 */
public interface IStudyPropertyListener {
    /**
     * propertyName tells which property changed; newValue has the type of that property.
     */
    public void onPropertyChanged(String propertyName, Object newValue);
}
