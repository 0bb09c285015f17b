/*
 * Adds to VisualObject one setter for its preferred drawing order in the layer.
 */
package com.lanvofen.jmaf.charts;

/**
 * A visual object whose drawing order within its layer can be changed.
 */
public interface VisualObjectWithSettableZOrder extends VisualObject {
    public void setZOrderPreference(int zOrder);
}
