/*
 * Base class for chart visual objects that keeps the owning layer, four colors and a visible flag,
 * and supplies the property editor. Each color setter follows the same order: it returns early on
 * an equal value, reads the display color, stores the new value and reads the display color again.
 * It then fires the specific property event, fires "displayColor" only if that value changed, and
 * finally refreshes the layer. The layer must be attached with onLayerAdded and detached with
 * onLayerRemoved, and the color setters only redraw while a layer is attached.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyEditorCollection;
import com.lanvofen.livecharts.chart.ColorPropertyPanel;
import com.lanvofen.util.Debug;
import com.lanvofen.util.beans.ExtendedColorPropertyOwner;
import com.lanvofen.util.beans.OurPropertyChangeSupport;

import java.awt.Color;

/**
 * Implements some boilerplate code for a visual object
 * so descendents do not have to do so much winding work.
 *
 */
public abstract class VisualObjectWithStandardProperties extends OurPropertyChangeSupport implements VisualObject, PropertyEditorCollection, ExtendedColorPropertyOwner {
    private Layer layer;
    private Color color = Color.black;
    private Color secondColor = Color.white;
    private Color outlineColor = Color.black;
    private Color secondOutlineColor = Color.black;
    private boolean visible = true;

    /**
     * Precondition: the object is not yet attached and the layer is non-null. This is checked only
     * when Debug.parametersChecked is on; otherwise a second add silently replaces the stored
     * layer.
     */
    public void onLayerAdded(Layer layer) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(this.layer == null);
            Debug.requireTrue(layer != null);
        }
        this.layer = layer;
    }

    /**
     * The layer passed in must be the one that is attached. After this call refreshLayer does
     * nothing until the object is attached again.
     */
    public void onLayerRemoved(Layer layer) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(this.layer == layer);
            Debug.requireTrue(layer != null);
        }
        this.layer = null;
    }

    public Layer getLayer() {
        return layer;
    }

    /**
     * By default the display color is the primary color. A subclass may override this to derive it
     * from other colors, which is why each setter compares the display color before and after its
     * change.
     */
    public Color getDisplayColor() {
        return getColor();
    }

    public void setDisplayColor(Color color) {
        setColor(color);
    }

    /**
     * Set the primary color.
     *
     * @param color primary color
     */
    public void setColor(Color color) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(color != null);
        }
        // An equal color returns here, so no events fire and the layer is not invalidated.
        if (this.color.equals(color)) {
            return;
        }

        final Color oldColor = this.color;
        // Read before the assignment so that an overridden getDisplayColor sees the old state.
        // With the default, changing black to red fires "color" black→red and then "displayColor"
        // black→red.
        final Color oldDisplayColor = getDisplayColor();
        this.color = color;
        final Color newDisplayColor = getDisplayColor();

        firePropertyChange("color", oldColor, this.color); // get new color

        if (!oldDisplayColor.equals(newDisplayColor)) {
            firePropertyChange("displayColor", oldDisplayColor, newDisplayColor);
        }
        refreshLayer();
    }

    public Color getColor() {
        return color;
    }

    public void setSecondColor(Color secondColor) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(secondColor != null);
        }
        if (this.secondColor.equals(secondColor)) {
            return;
        }

        final Color oldColor = this.secondColor;
        // With the default getDisplayColor this comparison never differs, so only "secondColor"
        // fires; the check matters only for subclasses that override it.
        final Color oldDisplayColor = getDisplayColor();
        this.secondColor = secondColor;
        final Color newDisplayColor = getDisplayColor();

        firePropertyChange("secondColor", oldColor, this.secondColor);

        if (!oldDisplayColor.equals(newDisplayColor)) {
            firePropertyChange("displayColor", oldDisplayColor, newDisplayColor);
        }
        refreshLayer();
    }

    public Color getSecondColor() {
        return secondColor;
    }

    public void setOutlineColor(Color outlineColor) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(outlineColor != null);
        }
        if (this.outlineColor.equals(outlineColor)) {
            return;
        }

        final Color oldColor = this.outlineColor;
        // Same pattern as setColor; a "displayColor" event fires here only if an override reads
        // the outline color.
        final Color oldDisplayColor = getDisplayColor();
        this.outlineColor = outlineColor;
        final Color newDisplayColor = getDisplayColor();

        firePropertyChange("outlineColor", oldColor, this.outlineColor);

        if (!oldDisplayColor.equals(newDisplayColor)) {
            firePropertyChange("displayColor", oldDisplayColor, newDisplayColor);
        }
        refreshLayer();
    }

    public Color getOutlineColor() {
        return outlineColor;
    }

    public void setSecondOutlineColor(Color secondOutlineColor) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(secondOutlineColor != null);
        }
        if (this.secondOutlineColor.equals(secondOutlineColor)) {
            return;
        }

        final Color oldColor = this.secondOutlineColor;
        // Same pattern again for the second outline color.
        final Color oldDisplayColor = getDisplayColor();
        this.secondOutlineColor = secondOutlineColor;
        final Color newDisplayColor = getDisplayColor();

        firePropertyChange("secondOutlineColor", oldColor, this.secondOutlineColor);

        if (!oldDisplayColor.equals(newDisplayColor)) {
            firePropertyChange("displayColor", oldDisplayColor, newDisplayColor);
        }
        refreshLayer();
    }

    public Color getSecondOutlineColor() {
        return secondOutlineColor;
    }

    public int getZOrderPreference() {
        return 1;
    }

    public PropertyEditor getPropertyEditor() {
        return new ColorPropertyPanel(this);
    }

    /**
     * Does nothing while detached; otherwise invalidates the layer and posts a footer update on
     * its chart space.
     */
    protected final void refreshLayer() {
        if (getLayer() != null) {
            getLayer().invalidate();
            getLayer().getChartSpace().postFooterUpdate();
        }
    }

    /**
     * Unlike the color setters, this fires no event and does not refresh the layer.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }
}
