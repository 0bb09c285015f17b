/*
 * Button variant with a fixed 16-pixel height and extra width for padding and the optional down
 * arrow.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;

import java.awt.Dimension;

import javax.swing.Icon;

public class SmallButton extends CommonButton {
    public SmallButton() {
        super();
    }

    public SmallButton(String text) {
        super(text);
    }

    public SmallButton(String text, Icon icon) {
        super(text, icon);
    }

    public SmallButton(String text, ResourceManager.StateIconInfo stateIcon) {
        super(text, stateIcon);
    }

    public SmallButton(Icon icon) {
        super(icon);
    }

    public SmallButton(ResourceManager.StateIconInfo stateIcon) {
        super(stateIcon);
    }

    /**
     * Adds 6 pixels of padding, 12 more for a down arrow, and 5 more for its separator. A 40-pixel
     * base width with both becomes 63.
     */
    public Dimension getPreferredSize() {
        int w = 6;
        if (isShowDownArrow()) {
            w += 12;
            if (isShowDownArrowSeparator()) {
                w += 5;
            }
        }
        return new Dimension(super.getPreferredSize().width + w, 16);
    }
}
