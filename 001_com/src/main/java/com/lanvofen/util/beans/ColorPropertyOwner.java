package com.lanvofen.util.beans;

import java.awt.Color;

/**
 * Something that has the ability to change its color and notify listeners about this potential event.
 */
public interface ColorPropertyOwner extends EventSource {

    /**
     * Set the color of the owner.
     *
     * @param color The new color.
     */
    public void setColor(Color color);

    /**
     * Get the color of the owner.
     *
     * @return The color of the owner.
     */
    public Color getColor();

    /**
     * The display colour is a property separate from the one set through setColor.
     */
    public void setDisplayColor(Color color);

    public Color getDisplayColor();
}
