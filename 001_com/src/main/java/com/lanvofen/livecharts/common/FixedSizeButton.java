/*
 * Button whose preferred, minimum and maximum sizes are pinned to one dimension, so layouts can
 * neither stretch nor shrink it. Each constructor applies the size right after the base button is
 * built from text, an icon or state icons.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;

import java.awt.Dimension;

import javax.swing.Icon;

//
// A button with a fixed size.
//
public final class FixedSizeButton
    extends CommonButton
{
    public FixedSizeButton(int width, int height)
    {
        super();
        setFixedSize(width, height);
    }

    public FixedSizeButton(String text, int width, int height, int minWidth, int minHeight)
    {
        super(text);
        applySize(width, height, minWidth, minHeight);
    }

    public FixedSizeButton(String text, int width, int height)
    {
        super(text);
        setFixedSize(width, height);
    }

    public FixedSizeButton(String text, Icon icon, int width, int height)
    {
        super(text, icon);
        setFixedSize(width, height);
    }

    public FixedSizeButton(Icon icon, int width, int height)
    {
        super(icon);
        setFixedSize(width, height);
    }

    /**
     * Constructs a button using the given state icons.
     */
    public FixedSizeButton(String text, ResourceManager.StateIconInfo stateIcons, int width, int height)
    {
        super(text, stateIcons);
        setFixedSize(width, height);
    }

    /**
     * Constructs a button using the given state icons.
     */
    public FixedSizeButton(ResourceManager.StateIconInfo stateIcons, int width, int height)
    {
        super(stateIcons);
        setFixedSize(width, height);
    }

    /**
     * A width or height of zero or less falls back to the natural preferred size, with 6 px added
     * to the width, and each result is then raised to its minimum. Example: width 0 with a natural
     * width of 50 gives 56, and a minWidth of 60 makes it 60.
     */
    private void applySize(int width, int height, int minWidth, int minHeight)
    {
        Dimension d = super.getPreferredSize();
        width = width > 0 ? width : d.width + 6;
        height = height > 0 ? height : d.height;

        d = new Dimension(Math.max(width, minWidth), Math.max(height, minHeight));
        setPreferredSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
    }

    public final void setFixedSize(int width, int height)
    {
        // Uses the targets as their own minimums, so a positive value is used exactly and a
        // non-positive one still falls back to the natural size.
        applySize(width, height, width, height);
    }
}
