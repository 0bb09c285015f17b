/*
 * For each click kind (left, right, double) there are two replacements, one as a layer object and
 * one as a visual object, so a tool can redirect either kind of hit.
 */
package com.lanvofen.jmaf.charts;

/**
 * An object that, when clicked, lets another object stand in for it: the tools select or edit
 * the replacement for the click kind.
 */
public interface ClickableReplacementProvider {
    public LayerObject getLeftClickLayerObjectReplacement();

    public LayerObject getRightClickLayerObjectReplacement();

    public LayerObject getDoubleClickLayerObjectReplacement();

    public VisualObject getLeftClickVisualObjectReplacement();

    public VisualObject getRightClickVisualObjectReplacement();

    public VisualObject getDoubleClickVisualObjectReplacement();
}
