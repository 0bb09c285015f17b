package com.lanvofen.util.beans;

import java.awt.Color;

/**
 * Something that has the ability to have multiple colors.
 */
public interface ExtendedColorPropertyOwner extends ColorPropertyOwner {

    /**
     * Set the second color of the owner.
     *
     * @param color The new color.
     */
    public void setSecondColor(Color color);

    /**
     * Get the second color of the owner.
     *
     * @return The second color of the owner.
     */
    public Color getSecondColor();

    /**
     * Owner line (if appropriate) color.
     */
    public void setOutlineColor(Color color);

    /**
     * Owner line (if appropriate) color.
     */
    public Color getOutlineColor();

    /**
     * The second such owner color (if appropriate)
     */
    public void setSecondOutlineColor(Color color);

    /**
     * The second such owner color (if appropriate)
     */
    public Color getSecondOutlineColor();
}
