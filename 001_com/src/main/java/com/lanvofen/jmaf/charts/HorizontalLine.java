/*
 * Wraps one PriceLevelPlot, created as an inner instance of the owning PriceLevel, so that the
 * price level can sit in a Layer as a layer object. Attaching adds the plot to the layer's visual
 * objects. Detaching removes the plot and also drops the owner from the layer's vertical scale, so
 * a line must be attached before it is detached. Activation makes the owner the vertical scale's
 * current price level.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.charts.plot.LineType;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyEditorCollection;
import com.lanvofen.util.Debug;

import java.awt.Color;

public final class HorizontalLine implements LayerObject, PropertyEditorCollection {
    private Layer layer;
    PriceLevel.PriceLevelPlot plot;
    final PriceLevel owner;

    public HorizontalLine(final PriceLevel owner, final double lineTo) {
        super();
        this.owner = owner;
        this.plot = owner.new PriceLevelPlot(this, lineTo);
    }

    public HorizontalLine(final PriceLevel owner, final double position, final Color color, final LineType lineType, final String text) {
        super();
        this.owner = owner;
        this.plot = owner.new PriceLevelPlot(this, position, color, lineType, text);
    }

    public final void setValue(final double value) {
        this.plot.setValue(value);
    }

    public final void attachToLayer(final Layer layer) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(layer != null);
        }
        // Kept so that detach and activate reach the same layer; activate does nothing while this
        // is null.
        this.layer = layer;
        this.layer.addVisualObject((VisualObject)this.plot);
    }

    public final void detachFromLayer() {
        this.layer.detachVisualObject(this.plot);
        // Detaching also unregisters the owner on the vertical scale; afterwards getLayer returns
        // null until the next attach.
        this.layer.getVerticalScale().removePriceLevel(this.owner);
        this.layer = null;
    }

    public final Layer getLayer() {
        return this.layer;
    }

    public final PriceLevel.PriceLevelPlot getPlot() {
        return this.plot;
    }

    public final VisualObject[] getVisualObjects() {
        return new VisualObject[] { this.plot };
    }

    public final void activate() {
        if (this.layer != null) {
            this.layer.getVerticalScale().setCurrentPriceLevel(this.owner);
        }
    }

    public final void deactivate() {
    }

    public final void dispose() {
    }

    public final PriceLevel getOwner() {
        return this.owner;
    }

    public final PropertyEditor getPropertyEditor() {
        // A new panel is built on each call, and its constructor reads this line's layer and
        // vertical scale, so the line must be attached to a layer first.
        return new MyPropertyPanel(this);
    }

    public final void setVisible(final boolean value) {
        if (this.plot != null) {
            this.plot.setVisible(value);
        }
    }

    public final boolean isVisible() {
        return this.plot != null && this.plot.isVisible();
    }
}
