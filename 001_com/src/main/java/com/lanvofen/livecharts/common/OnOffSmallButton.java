package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;

import javax.swing.Icon;

/**
 * A SmallButton with ON/OFF toggle functionality.  It maintains a flag which
 * keeps track of whether the button is on or off.
 */
public final class OnOffSmallButton extends SmallButton {
    /**
     * Every constructor starts the button off, with no light correction applied.
     */
    private boolean on;

    /**
     * Creates a new OnOffSmallButton.
     */
    public OnOffSmallButton() {
        super();
        on = false;
    }

    /**
     * Creates a new OnOffSmallButton with the given text.
     */
    public OnOffSmallButton(String text) {
        super(text);
        on = false;
    }

    /**
     * Creates a new OnOffSmallButton with the given text.
     */
    public OnOffSmallButton(String text, Icon icon) {
        super(text, icon);
        on = false;
    }

    /**
     * Creates a new OnOffSmallButton with the given text.
     */
    public OnOffSmallButton(String text, ResourceManager.StateIconInfo iconInfo) {
        super(text, iconInfo);
        on = false;
    }

    /**
     * Creates a new OnOffSmallButton with an icon and no text.
     *
     * @param icon the icon that is to be displayed on this button
     */
    public OnOffSmallButton(Icon icon) {
        super(icon);
        on = false;
    }

    /**
     * Creates a new OnOffSmallButton with an icon and no text.
     *
     * @param iconInfo a StateIconInfo instance wrapping the desired icon that is
     *                 to be displayed on this button
     */
    public OnOffSmallButton(ResourceManager.StateIconInfo iconInfo) {
        super(iconInfo);
        on = false;
    }

    /**
     * Whether the button is on or off.
     *
     * @return t/f
     */
    public final boolean isOn() {
        return on;
    }

    /**
     * Sets the on/off state of this button.
     *
     * @param on t/f
     */
    public final void setOn(boolean on) {
        this.on = on;
        // On brightens the button with a light correction of 40, and off resets it to 0. The
        // repaint makes the change show at once.
        setLightCorrection(on ? 40 : 0);
        repaint();
    }
}
