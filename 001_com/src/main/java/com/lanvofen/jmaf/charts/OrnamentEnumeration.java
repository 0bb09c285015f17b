/*
 * Enumerates the vertical scale ornaments of a layer's visible objects by walking
 * layer.visualObjects with a single shared index. hasMoreElements moves the index onto the next
 * match, and nextElement moves past that match and returns its ornament. Because of this split,
 * the two may be called in either order without skipping or repeating an ornament.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.util.Debug;

import java.util.Enumeration;

final class OrnamentEnumeration implements Enumeration {
    /**
     * Position of the next object to inspect; it only grows, starting at 0.
     */
    private int index;
    private Layer layer;

    OrnamentEnumeration(Layer layer) {
        this.layer = layer;
        this.index = 0;
    }

    /**
     * This skips hidden visuals and visuals without an ornament, then stops at the next match
     * without consuming it.
     */
    public final boolean hasMoreElements() {
        if(Debug.assertsEnabled) {
            // Asserts that the index has not run past the end of the list.
            Debug.assertTrue(this.index <= this.layer.visualObjects.count());
        }

        while(this.index < this.layer.visualObjects.count()) {
            VisualObject object = (VisualObject)this.layer.visualObjects.get(this.index);
            if(object.isVisible() && object.getVerticalScaleOrnament() != null) {
                return true;
            }

            ++this.index;
        }

        return false;
    }

    public final Object nextElement() {
        if(Debug.assertsEnabled) {
            Debug.assertTrue(this.index < this.layer.visualObjects.count());
        }

        // This consumes entries up to and including the next match. The live list is read, so
        // changing it while iterating shifts the remaining entries.
        while(this.index < this.layer.visualObjects.count()) {
            VisualObject object;
            object = (VisualObject)this.layer.visualObjects.get(this.index);
            ++this.index;
            VerticalScaleOrnament ornament;
            if(object.isVisible() && (ornament = object.getVerticalScaleOrnament()) != null) {
                return ornament;
            }
        }

        // Reached only when no visible object with an ornament remains.
        return null;
    }
}
